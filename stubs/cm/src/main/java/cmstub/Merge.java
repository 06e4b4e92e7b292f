// Part of the stand-in for the VCS's command-line client and server: merges into a workspace.
package cmstub;

import cmstub.Store.*;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Computes a merge of a source changeset into the workspace against a base, taken from --ancestor
 * or else the common ancestor. Each item becomes operations to apply or directory conflicts. These
 * are then reported as separator-joined lines or, with --merge, applied to disk and to the
 * workspace items. Conflict choices are kept by item id in a solved-conflicts file, and compute
 * runs again after one is added.
 */
class Merge {
    static final String S = Verbs.SEP;
    final Verbs v;
    final Store s;
    Wk w;
    Repo r;
    int src, dst, base;
    /** Per item, in path order: the operations to apply and the conflicts. */
    final List<Object[]> applies = new ArrayList<>();     // {kind "ADD"|"RM"|"MV"|"SRC"|"BOTH", item, srcRev, dstPath}
    final List<Object[]> conflicts = new ArrayList<>();   // {type, item, srcRev, dstPath, title, expl, srcOp, dstOp, srcDiff, dstDiff}
    final Map<Integer, String[]> solved = new LinkedHashMap<>();

    Merge(Verbs v) { this.v = v; this.s = v.s; }

    int run() throws Exception {
        List<String> p = v.plain();
        if (p.isEmpty()) throw new Fail("Usage: merge <source spec> [--merge]");
        w = v.wkHere();
        String rp = Store.repoPart(p.get(0));
        r = rp != null ? s.repo(rp) : v.repo(w);
        if (!r.name.equals(w.repo)) throw new Fail("Merges between repositories are not supported.");
        src = Store.csOf(r, p.get(0));
        dst = w.cs;
        String anc = v.opt("--ancestor");
        base = anc != null ? Store.csOf(r, anc) : Store.commonAncestor(r, src, dst);
        File solvedFile = v.opt("--solvedconflictsfile") != null ? v.file(v.opt("--solvedconflictsfile")) : null;
        if (solvedFile != null && solvedFile.isFile())
            for (String l : Files.readAllLines(solvedFile.toPath()))
                if (!l.isBlank()) solved.put(Integer.parseInt(l.split("\t", -1)[0]), l.split("\t", -1));
        compute();
        // The choice is recorded for the numbered conflict's item and the whole file is rewritten;
        // the lists are then recomputed so the choice takes effect.
        if (v.flag("--resolveconflict")) {
            int n = Integer.parseInt(v.opt("--conflict")) - 1;
            if (n < 0 || n >= conflicts.size()) throw new Fail("There is no directory conflict " + (n + 1) + ".");
            int item = (Integer) conflicts.get(n)[1];
            String name = v.opt("--nameforconflict");
            solved.put(item, new String[]{"" + item, v.opt("--resolutionoption"), name == null ? "" : name});
            if (solvedFile == null) throw new Fail("A resolved conflicts file is needed.");
            StringBuilder sb = new StringBuilder();
            for (String[] x : solved.values()) sb.append(String.join("\t", x)).append("\n");
            Files.write(solvedFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            applies.clear();
            conflicts.clear();
            compute();
        }
        if (v.verb.equals("merge") && v.flag("--merge")) return mergeAll();
        report();
        return 0;
    }

    /**
     * Directories always count as the same content, so only files can be changed.
     */
    static boolean sameContent(Rev a, Rev b) { return a.dir || Objects.equals(a.hash, b.hash); }

    /**
     * Source items are visited in path order, then base-only items. An item missing from the base
     * was added, one missing from the source was deleted, and any other is compared with the base
     * on each side for content and path changes.
     */
    void compute() throws Exception {
        Map<String, Integer> bt = base >= 0 ? Store.cs(r, base).tree : new TreeMap<>(), st = Store.cs(r, src).tree;
        Map<Integer, Integer> bi = Store.byItem(r, bt), si = Store.byItem(r, st);
        Map<Integer, String> bpaths = paths(bt), spaths = paths(st);
        Map<Integer, String> dp = new HashMap<>();
        Map<Integer, Rev> di = new HashMap<>();
        for (Map.Entry<String, It> e : w.items.entrySet())
            if (e.getValue().rev >= 0 && !e.getValue().del) { Rev x = v.rev(w, e.getValue().rev); di.put(x.item, x); dp.put(x.item, e.getKey()); }
        TreeMap<String, Integer> order = new TreeMap<>();
        for (int item : si.keySet()) order.put(spaths.get(item) + "\0" + item, item);
        for (int item : bi.keySet()) if (!si.containsKey(item)) order.put(bpaths.get(item) + "\0" + item, item);
        for (int item : order.values()) {
            Rev b = bi.containsKey(item) ? r.revs.get(bi.get(item)) : null, sr = si.containsKey(item) ? r.revs.get(si.get(item)) : null;
            Rev d = di.get(item);
            String sp = spaths.get(item), bp = bpaths.get(item), path = dp.get(item);
            String[] res = solved.get(item);
            if (b == null) {
                if (d != null) { if (!sameContent(sr, d)) applies.add(new Object[]{"BOTH", item, sr, path, null}); continue; }
                if (w.items.containsKey(sp) && !w.items.get(sp).del) {
                    if (res == null) conflicts.add(new Object[]{"EVIL", item, sr, sp, "Evil twin", "The item " + sp + " was added on the source and on the destination.",
                            "Added " + sp, "Added " + sp, "ADD" + S + sp, "ADD" + S + sp});
                    else if (res[1].equals("2")) { applies.add(new Object[]{"MV", item, sr, sp, child(parent(sp), res[2])}); applies.add(new Object[]{"ADD", item, sr, sp}); }
                    else if (res[1].equals("0")) { applies.add(new Object[]{"RMPATH", item, sr, sp}); applies.add(new Object[]{"ADD", item, sr, sp}); }
                } else applies.add(new Object[]{"ADD", item, sr, sp});
            } else if (sr == null) {
                if (d == null) continue;
                boolean dChanged = !sameContent(b, d) || !path.equals(bp);
                if (!dChanged) applies.add(new Object[]{"RM", item, null, path});
                else if (res == null) conflicts.add(new Object[]{"RM_CHG", item, b, path, "Deleted on source, changed on destination",
                        "The item " + bp + " was deleted on the source and changed on the destination.", "Deleted " + bp, "Changed " + path,
                        "RM" + S + bp, "CHG" + S + path});
                else if (res[1].equals("0")) applies.add(new Object[]{"RM", item, null, path});
            } else {
                boolean sChanged = !sameContent(b, sr), sMoved = !sp.equals(bp);
                if (d == null) {
                    if (!sChanged && !sMoved) continue;
                    if (res == null) conflicts.add(new Object[]{"CHG_RM", item, sr, sp, "Changed on source, deleted on destination",
                            "The item " + sp + " was changed on the source and deleted on the destination.", "Changed " + sp, "Deleted " + bp,
                            "CHG" + S + sp, "RM" + S + bp});
                    else if (res[1].equals("0")) applies.add(new Object[]{"ADD", item, sr, sp});
                    continue;
                }
                boolean dChanged = !sameContent(b, d), dMoved = !path.equals(bp);
                if (sMoved && dMoved && !sp.equals(path)) {
                    if (res == null) conflicts.add(new Object[]{"DIV_MV", item, sr, path, "Divergent move", "The item " + bp
                            + " was moved to " + sp + " on the source and to " + path + " on the destination.", "Moved to " + sp, "Moved to " + path,
                            "MV" + S + bp + S + sp, "MV" + S + bp + S + path});
                    else if (res[1].equals("0")) { applies.add(new Object[]{"MV", item, sr, path}); path = sp; }
                    else if (res[1].equals("2")) { applies.add(new Object[]{"MV", item, sr, path, child(parent(sp), res[2])}); path = child(parent(sp), res[2]); }
                } else if (sMoved && !dMoved) { applies.add(new Object[]{"MV", item, sr, path}); path = sp; }
                if (sChanged && !sr.dir) applies.add(new Object[]{dChanged ? "BOTH" : "SRC", item, sr, path, b});
            }
        }
    }

    Map<Integer, String> paths(Map<String, Integer> tree) {
        Map<Integer, String> m = new HashMap<>();
        for (Map.Entry<String, Integer> e : tree.entrySet()) m.put(r.revs.get(e.getValue()).item, e.getKey());
        return m;
    }

    String pathIn(int cs, int item) { return paths(Store.cs(r, cs).tree).get(item); }

    static String parent(String p) { return Verbs.parentRel(p); }

    static String child(String d, String n) { return Verbs.child(d, n); }

    String contributor(String role, int cs) {
        Cs c = Store.cs(r, cs);
        return "CONTRIBUTOR" + S + role + S + c.id + S + "br:" + c.branch + S + c.owner;
    }

    void report() {
        if (merged() || applies.isEmpty() && conflicts.isEmpty()) {
            v.say("STATUS" + S + "NO_MERGES_DETECTED");
            return;
        }
        v.say(contributor("SRC", src));
        v.say(contributor("DST", dst));
        if (base >= 0) v.say(contributor("BASE", base));
        for (Object[] c : conflicts)
            v.say(String.join(S, "DIR_CONFLICT", (String) c[0], (String) c[4], (String) c[5], (String) c[6], (String) c[7],
                    "" + c[1], "" + ((Rev) c[2]).dir, (String) c[8], (String) c[9]));
        for (Object[] a : applies) {
            Rev sr = (Rev) a[2];
            String path = (String) a[3];
            switch ((String) a[0]) {
                case "ADD": v.say("APPLY" + S + "ADD" + S + path); break;
                case "RM": case "RMPATH": v.say("APPLY" + S + "RM" + S + path); break;
                case "MV": v.say("APPLY" + S + "MV" + S + path + S + (a.length > 4 ? a[4] : pathIn(src, sr.item))); break;
                case "SRC": v.say(String.join(S, "FILE_SRC", path, "" + src, "" + dst, "" + a[1])); break;
                default: v.say(String.join(S, "FILE_CONFLICT", path, "" + src, "" + dst, "" + (base >= 0 ? base : -1), "" + a[1]));
            }
        }
    }

    /** The source is already in the workspace: checked in, or merged and waiting to be checked in. */
    boolean merged() { return Store.ancestors(r, dst).contains(src) || Store.ancestors(r, w.mergeSrc).contains(src); }

    int mergeAll() throws Exception {
        if (merged()) throw new Fail("There is nothing to merge from " + v.plain().get(0) + ".");
        if (!conflicts.isEmpty()) throw new Fail("There are " + conflicts.size() + " directory conflicts to resolve before the merge.");
        String keep = v.flag("--keepsource") || v.flag("-ks") ? "src" : v.flag("--keepdestination") || v.flag("-kd") ? "dst" : "";
        for (Object[] a : applies) {
            Rev sr = (Rev) a[2];
            String path = (String) a[3];
            File f = Verbs.disk(w, path);
            switch ((String) a[0]) {
                case "ADD": {
                    for (String q = parent(path); !w.items.containsKey(q); q = parent(q)) v.addOne(w, q);
                    if (sr.dir) f.mkdirs(); else v.writeRev(w, path, sr.id);
                    It it = new It(-1, sr.dir);
                    it.add = true; it.mrev = sr.id;
                    w.items.put(path, it);
                    break;
                }
                case "RM": case "RMPATH": {
                    for (String k : new ArrayList<>(w.items.keySet()))
                        if (Verbs.under(k, path)) { It c = w.items.get(k); if (c.add) w.items.remove(k); else { c.del = true; c.co = false; } }
                    if (f.isDirectory()) Verbs.deleteTree(f); else Files.deleteIfExists(f.toPath());
                    break;
                }
                case "MV": {
                    String to = a.length > 4 ? (String) a[4] : pathIn(src, sr.item);
                    File t = Verbs.disk(w, to);
                    t.getParentFile().mkdirs();
                    if (f.exists() && !t.exists()) Files.move(f.toPath(), t.toPath());
                    It it = w.items.remove(path);
                    Verbs.rekey(w, path, to);
                    if (it.from == null) it.from = path;
                    w.items.put(to, it);
                    path = to;
                    break;
                }
                default: {
                    It it = w.items.get(path);
                    byte[] mine = f.isFile() ? Files.readAllBytes(f.toPath()) : s.blob(v.rev(w, it.rev).hash);
                    byte[] theirs = s.blob(sr.hash);
                    byte[] out = a[0].equals("SRC") ? theirs : merge3(a[4] == null ? new byte[0] : s.blob(((Rev) a[4]).hash), theirs, mine, keep);
                    Files.write(f.toPath(), out);
                    it.co = true; it.mrev = sr.id;
                }
            }
            v.say("<" + Verbs.disk(w, path) + "> 0");
        }
        w.mergeSrc = src;
        v.changed = true;
        return 0;
    }

    /** Three-way merge of lines; where both sides changed the same lines, keep decides or both are marked. */
    static byte[] merge3(byte[] base, byte[] src, byte[] dst, String keep) {
        List<String> o = Query.lines(base), a = Query.lines(src), b = Query.lines(dst);
        int[] ma = invert(Query.lcs(o, a), o.size()), mb = invert(Query.lcs(o, b), o.size());
        List<String> out = new ArrayList<>();
        int io = 0, ia = 0, ib = 0;
        // Base lines matched on both sides are anchors. Between anchors, a chunk changed on one
        // side takes that side, and identical changes take either. Otherwise keep picks a side, or
        // both are written between markers. For example, base [x], source [y] and destination [x]
        // give [y].
        for (int i = 0; i <= o.size(); i++) {
            boolean end = i == o.size();
            if (!end && (ma[i] < 0 || mb[i] < 0)) continue;
            List<String> co = o.subList(io, i), ca = a.subList(ia, end ? a.size() : ma[i]), cb = b.subList(ib, end ? b.size() : mb[i]);
            if (ca.equals(co)) out.addAll(cb);
            else if (cb.equals(co) || ca.equals(cb)) out.addAll(ca);
            else if (keep.equals("src")) out.addAll(ca);
            else if (keep.equals("dst")) out.addAll(cb);
            else { out.add("<<<<<<< destination"); out.addAll(cb); out.add("======="); out.addAll(ca); out.add(">>>>>>> source"); }
            if (end) break;
            out.add(o.get(i));
            io = i + 1; ia = ma[i] + 1; ib = mb[i] + 1;
        }
        StringBuilder sb = new StringBuilder();
        for (String l : out) sb.append(l).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Maps each base line index to the side line matched with it, or to -1 where none is matched.
     */
    static int[] invert(int[] match, int n) {
        int[] r = new int[n];
        Arrays.fill(r, -1);
        for (int j = 0; j < match.length; j++) if (match[j] >= 0) r[match[j]] = j;
        return r;
    }
}
