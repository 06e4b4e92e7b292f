// Part of the stand-in for the VCS's command-line client and server: the verbs on workspaces.
package cmstub;

import cmstub.Store.*;
import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Dispatches one command-line verb to a method that reads or changes the shared Store and prints
 * its reply lines through out, setting changed whenever it alters workspace or repository state.
 * Files are mapped to a workspace and a slash-separated relative path ("/" for the root) by loc,
 * and each workspace's items map from such paths to entries that carry the pending-change flags
 * (add, co, del, from, mrev). Status and change listings derive bit sets from those flags and the
 * disk, while checkin, update and switch move entries between the items map and changeset trees.
 * Unlike the real client, it keeps everything in a local Store and contacts no server.
 */
class Verbs {
    static final String SEP = "def#_#sep";
    final Store s;
    final String cwd, verb;
    final List<String> args, paths;
    final PrintStream out;
    boolean changed;

    Verbs(Store s, String cwd, String verb, List<String> args, List<String> paths, PrintStream out) {
        this.s = s; this.cwd = cwd; this.verb = verb; this.args = new ArrayList<>(args); this.paths = paths; this.out = out;
    }

    int run() throws Exception {
        switch (verb) {
            // The setup verb does nothing here and always succeeds, whereas the real client's
            // setup configures the client.
            case "setup": return 0;
            // This always reports a successful connection without contacting any server, unlike
            // the real client, which tests the configured server and fails when it cannot be
            // reached.
            case "checkconnection": say("Test connection executed successfully"); return 0;
            case "configure": return configure();
            case "getconfig": return getconfig();
            case "mkrepository": return mkrep();
            case "mkworkspace": return mkwk();
            case "mvworkspace": return mvwk();
            case "getworkspacefrompath": return wkinfo();
            case "listworkspaces": return lwk();
            case "getworkspaceworkinginfo": return workingInfo();
            case "getselector": return showSelector();
            case "setselector": return setSelector();
            case "switch": return switchTo();
            case "update": return update();
            case "mkbranch": return mkbranch();
            case "mklabel": return mklabel();
            case "getstatus": return flag("--revinfo") ? fstat() : isControlled();
            case "getchanges": return changes();
            case "add": return add();
            case "checkout": return checkout();
            case "undocheckout": return unco(false);
            case "undo": return unco(true);
            case "uncounchanged": return uncoUnchanged();
            case "checkin": return checkin();
            case "remove": return remove();
            case "move": return move();
            case "merge": return new Merge(this).run();
            case "listrepositories": case "getmainbranch": case "find": case "ls": case "cat": case "annotate": case "log":
                return new Query(this).run();
            // Only the verbs listed above are handled, and any other verb fails with this message,
            // although the real client accepts many more commands.
            default: throw new Fail("The command " + verb + " is not supported.");
        }
    }

    /** An error as the parser of the verb reads it. */
    static String errorLine(String verb, List<String> args, String msg, int code) {
        switch (verb) {
            case "checkin": case "undocheckout": case "getworkspacefrompath": case "listworkspaces":
            case "getworkspaceworkinginfo": case "getchanges": return "ERROR" + SEP + msg;
            case "getstatus": return args.contains("--revinfo") ? "ERROR" + SEP + msg : "[" + msg + "] " + code;
            case "merge": return args.contains("--merge") ? "[" + msg + "] " + code : "ERROR" + SEP + msg;
            case "add": case "checkout": case "remove": case "uncounchanged": case "undo": case "update": return "[" + msg + "] " + code;
            default: return msg;
        }
    }

    // ---- arguments --------------------------------------------------------------------------------
    String opt(String name) {
        for (String a : args)
            if (a.startsWith(name + "=")) return unquote(a.substring(name.length() + 1));
        return null;
    }

    boolean flag(String name) { return args.contains(name); }

    List<String> plain() {
        List<String> r = new ArrayList<>();
        for (String a : args) if (!a.isEmpty() && !(a.startsWith("-") && a.length() > 1)) r.add(a);
        return r;
    }

    static String unquote(String v) {
        return v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")) ? v.substring(1, v.length() - 1) : v;
    }

    File file(String p) {
        File f = new File(p);
        if (!f.isAbsolute()) f = new File(cwd, p);
        return f.toPath().normalize().toFile();
    }

    List<File> targets() {
        List<File> r = new ArrayList<>();
        for (String p : paths != null ? paths : plain()) r.add(file(p));
        return r;
    }

    String comment() throws IOException {
        String f = opt("--commentsfile");
        if (f != null) return new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8).replaceAll("[\r\n]+$", "");
        String c = opt("-c");
        return c != null ? c : opt("--comment") != null ? opt("--comment") : "";
    }

    void say(String line) { out.print(line + "\n"); }

    // ---- locating paths in workspaces ---------------------------------------------------------------
    static class Loc {
        final Wk w; final String rel;
        Loc(Wk w, String rel) { this.w = w; this.rel = rel; }
    }

    Loc loc(File f) {
        String p = f.getAbsoluteFile().toPath().normalize().toString();
        Loc l = locIn(p);
        if (l != null) return l;
        try {
            String c = f.getCanonicalPath();
            if (!c.equals(p)) return locIn(c);
        } catch (IOException ignored) { }
        return null;
    }

    private Loc locIn(String p) {
        for (Wk w : s.wks.values()) {
            if (p.equals(w.path)) return new Loc(w, "/");
            if (p.startsWith(w.path + File.separator)) return new Loc(w, p.substring(w.path.length()).replace(File.separatorChar, '/'));
        }
        return null;
    }

    Loc need(File f) {
        Loc l = loc(f);
        if (l == null) throw new Fail("The path " + f + " is not in a workspace.");
        return l;
    }

    Wk wkHere() {
        return need(new File(cwd)).w;
    }

    static File disk(Wk w, String rel) {
        return rel.equals("/") ? new File(w.path) : new File(w.path + rel.replace('/', File.separatorChar));
    }

    static boolean under(String rel, String top) {
        return top.equals("/") || rel.equals(top) || rel.startsWith(top + "/");
    }

    static String parentRel(String rel) {
        int i = rel.lastIndexOf('/');
        return i <= 0 ? "/" : rel.substring(0, i);
    }

    static String child(String dir, String name) { return dir.equals("/") ? "/" + name : dir + "/" + name; }

    Repo repo(Wk w) { return s.repo(w.repo); }

    Rev rev(Wk w, int id) { return repo(w).revs.get(id); }

    // ---- status of workspace items ------------------------------------------------------------------
    boolean ignored(Wk w, String rel) throws IOException {
        File f = new File(w.path, "ignore.conf");
        if (!f.exists()) return false;
        for (String p : Files.readAllLines(f.toPath())) {
            p = p.trim();
            if (p.isEmpty() || p.startsWith("#")) continue;
            if (p.startsWith("/")) { if (under(rel, p)) return true; continue; }
            // Only "*", "?", and rules starting with "/" are understood here, and every other
            // character is matched literally. An exception rule such as "!build" in the real
            // ignore file re-includes paths, but here it only matches a segment named literally
            // "!build".
            Pattern g = Pattern.compile(p.replace(".", "\\.").replace("*", "[^/]*").replace("?", "."));
            for (String seg : rel.split("/")) if (g.matcher(seg).matches()) return true;
        }
        return false;
    }

    boolean modified(Wk w, String rel, It it) throws Exception {
        File f = disk(w, rel);
        return !it.dir && it.rev >= 0 && f.isFile() && !Store.hashOf(f).equals(rev(w, it.rev).hash);
    }

    /** Change bits: 1 added, 2 deleted, 4 moved, 8 checked out, 64 changed, 128 private, 256 locally deleted, 1024 ignored (private too). */
    int bits(Wk w, String rel) throws Exception {
        It it = w.items.get(rel);
        File f = disk(w, rel);
        if (it == null) return f.exists() ? (ignored(w, rel) ? 1024 | 128 : 128) : 0;
        if (it.del) return 2;
        int b = (it.add ? 1 : 0) | (it.from != null ? 4 : 0) | (it.co || it.mrev >= 0 ? 8 : 0);
        if (!f.exists()) return b | 256;
        return b | (modified(w, rel, it) ? 64 : 0);
    }

    /** Single status value: 0 private, 1 checked in, 2 checked out, 4 not in workspace, 8 added, 16 changed, 32 ignored,
     *  64 not on disk, 128 added not on disk, 256 checked in not on disk, 512 checked out not on disk. */
    int status(File f) throws Exception {
        Loc l = loc(f);
        if (l == null) return 4;
        int b = bits(l.w, l.rel);
        boolean on = disk(l.w, l.rel).exists();
        if (!l.w.items.containsKey(l.rel)) return !on ? 64 : (b & 1024) != 0 ? 32 : 0;
        if ((b & 2) != 0) return 64;
        if ((b & 1) != 0) return on ? 8 : 128;
        if ((b & 12) != 0) return on ? 2 : 512;
        if (!on) return 256;
        return (b & 64) != 0 ? 16 : 1;
    }

    /** Every controlled or on-disk path at or below top (ignored private directories are not entered). */
    List<String> walk(Wk w, String top) throws Exception {
        TreeSet<String> r = new TreeSet<>();
        for (String rel : w.items.keySet()) if (under(rel, top)) r.add(rel);
        Deque<String> todo = new ArrayDeque<>(List.of(top));
        while (!todo.isEmpty()) {
            String d = todo.pop();
            File f = disk(w, d);
            if (!f.exists()) continue;
            r.add(d);
            if (!f.isDirectory() || !w.items.containsKey(d) && ignored(w, d)) continue;
            String[] names = f.list();
            if (names == null) continue;
            for (String n : names) if (!(d.equals("/") && n.equals(".plastic"))) todo.push(child(d, n));
        }
        return new ArrayList<>(r);
    }

    String abs(Wk w, String rel) { return disk(w, rel).getPath(); }

    int fstat() throws Exception {
        List<File> t = targets();
        if (flag("-R") && !t.isEmpty()) {
            Loc l = loc(t.get(0));
            if (l == null) { say("4" + SEP + t.get(0).getPath()); return 0; }
            for (String rel : walk(l.w, l.rel)) say(status(disk(l.w, rel)) + SEP + abs(l.w, rel));
            return 0;
        }
        for (File f : t) say(status(f) + SEP + f.getPath());
        return 0;
    }

    int isControlled() throws Exception {
        for (File f : targets()) {
            int st = status(f);
            say(f.getPath() + " " + (st == 0 || st == 4 || st == 32 || st == 64 ? 0 : 1));
        }
        return 0;
    }

    int changes() throws Exception {
        List<String> p = plain();
        File base = p.isEmpty() ? new File(cwd) : file(p.get(0));
        Loc l = need(base);
        int want = 0;
        String[] names = {"--added", "--deleted", "--moved", "--checkout", "--copied", "--replaced", "--changed",
                "--private", "--localdeleted", "--localmoved", "--ignored"};
        for (int i = 0; i < names.length; i++) if (flag(names[i])) want |= 1 << i;
        if (want == 0) want = 1023;
        Map<String, Integer> found = new TreeMap<>();
        for (String rel : walk(l.w, l.rel)) {
            int b = bits(l.w, rel);
            if (b != 0 && !rel.equals("/")) found.put(rel, b);
        }
        // a private file with the content of a locally deleted one is a local move
        Map<String, String> localMoves = new TreeMap<>();
        if ((want & 512) != 0)
            for (Map.Entry<String, Integer> e : found.entrySet()) {
                if (e.getValue() != 256 || l.w.items.get(e.getKey()).dir) continue;
                String h = rev(l.w, l.w.items.get(e.getKey()).rev).hash;
                for (Map.Entry<String, Integer> p2 : found.entrySet())
                    if (p2.getValue() == 128 && disk(l.w, p2.getKey()).isFile() && !localMoves.containsValue(p2.getKey())
                            && Store.hashOf(disk(l.w, p2.getKey())).equals(h)) { localMoves.put(e.getKey(), p2.getKey()); break; }
            }
        for (Map.Entry<String, Integer> e : found.entrySet()) {
            String rel = e.getKey();
            int b = e.getValue();
            if (localMoves.containsKey(rel)) { say("512" + SEP + abs(l.w, rel) + SEP + abs(l.w, localMoves.get(rel))); continue; }
            if (localMoves.containsValue(rel) || (b & want) == 0) continue;
            It it = l.w.items.get(rel);
            if ((b & 4) != 0) say(b + SEP + abs(l.w, it.from) + SEP + abs(l.w, rel));
            else say(b + SEP + abs(l.w, rel));
        }
        return 0;
    }

    // ---- pending changes ------------------------------------------------------------------------------
    void result(String item, int code) { say("<" + item + "> " + code); }

    int add() throws Exception {
        int rc = 0;
        for (File f : targets()) {
            Loc l = loc(f);
            if (l == null || !f.exists()) { say("[The item " + f + " is not in a workspace or does not exist.] 1"); rc = 1; continue; }
            if (l.w.items.containsKey(l.rel) && !l.w.items.get(l.rel).del) { result(f.getPath(), 0); continue; }
            for (String p = parentRel(l.rel); !l.w.items.containsKey(p); p = parentRel(p)) addOne(l.w, p);
            addOne(l.w, l.rel);
            if (f.isDirectory() && flag("-R"))
                for (String rel : walk(l.w, l.rel)) if (!l.w.items.containsKey(rel) && !ignored(l.w, rel)) addOne(l.w, rel);
            result(f.getPath(), 0);
        }
        return rc;
    }

    void addOne(Wk w, String rel) {
        It old = w.items.get(rel);
        It it = new It(-1, disk(w, rel).isDirectory());
        it.add = true;
        if (old != null && old.del) { it = old; it.del = false; it.co = true; }
        w.items.put(rel, it);
        changed = true;
    }

    int checkout() throws Exception {
        int rc = 0;
        for (File f : targets()) {
            Loc l = loc(f);
            It it = l == null ? null : l.w.items.get(l.rel);
            if (it == null || it.del) { say("[The item " + f + " is not controlled.] 1"); rc = 1; continue; }
            if (!it.add) it.co = true;
            if (f.isFile()) f.setWritable(true);
            changed = true;
            result(f.getPath(), 0);
        }
        return rc;
    }

    /** Undo checkout (all pending changes of the item) or, with changes, also local modifications. */
    int unco(boolean changes) throws Exception {
        int rc = 0;
        List<File> t = targets();
        t.sort(Comparator.comparing(File::getPath).reversed());
        for (File f : t) {
            Loc l = loc(f);
            It it = l == null ? null : l.w.items.get(l.rel);
            String rel = l == null ? null : l.rel;
            if (it == null && l != null)
                for (Map.Entry<String, It> e : l.w.items.entrySet()) if (l.rel.equals(e.getValue().from)) { rel = e.getKey(); it = e.getValue(); }
            if (it == null) { say(errorLine(verb, args, "The item " + f + " is not controlled.", 1)); rc = 1; continue; }
            revert(l.w, rel, it, changes);
            if (changes) result(f.getPath(), 0); else say(f.getPath());
        }
        return rc;
    }

    void revert(Wk w, String rel, It it, boolean always) throws Exception {
        changed = true;
        if (it.add) {
            for (String k : new ArrayList<>(w.items.keySet())) if (under(k, rel) && w.items.get(k).add) w.items.remove(k);
            return;
        }
        boolean pending = it.co || it.del || it.from != null || it.mrev >= 0;
        if (it.from != null) {
            File from = disk(w, it.from), to = disk(w, rel);
            if (to.exists() && !from.exists()) { from.getParentFile().mkdirs(); Files.move(to.toPath(), from.toPath()); }
            w.items.remove(rel);
            rekey(w, rel, it.from);
            w.items.put(it.from, it);
            rel = it.from;
        }
        boolean wasDeleted = it.del;
        it.co = false; it.del = false; it.from = null; it.mrev = -1;
        if ((pending || always) && !it.dir) writeRev(w, rel, it.rev);
        if (!it.dir) return;
        disk(w, rel).mkdirs();
        if (wasDeleted)
            for (String k : new ArrayList<>(w.items.keySet())) if (k.startsWith(rel + "/") && w.items.get(k).del) revert(w, k, w.items.get(k), always);
    }

    void writeRev(Wk w, String rel, int rev) throws Exception {
        File f = disk(w, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.blob(rev(w, rev).hash));
    }

    /** Moves the entries below a directory from one path to another. */
    static void rekey(Wk w, String from, String to) {
        for (String k : new ArrayList<>(w.items.keySet()))
            if (k.startsWith(from + "/")) w.items.put(to + k.substring(from.length()), w.items.remove(k));
    }

    int uncoUnchanged() throws Exception {
        for (File f : targets()) {
            Loc l = need(f);
            for (Map.Entry<String, It> e : l.w.items.entrySet()) {
                It it = e.getValue();
                if (!under(e.getKey(), l.rel) || !it.co || it.from != null || it.mrev >= 0 || it.dir) continue;
                if (!flag("-R") && !e.getKey().equals(l.rel) && !parentRel(e.getKey()).equals(l.rel)) continue;
                if (modified(l.w, e.getKey(), it) || !disk(l.w, e.getKey()).exists()) continue;
                it.co = false;
                changed = true;
                result(abs(l.w, e.getKey()), 0);
            }
        }
        return 0;
    }

    int remove() throws Exception {
        int rc = 0;
        for (File f : targets()) {
            Loc l = loc(f);
            It it = l == null ? null : l.w.items.get(l.rel);
            if (it == null || it.del) { say("[The item " + f + " is not controlled.] 1"); rc = 1; continue; }
            for (String k : new ArrayList<>(l.w.items.keySet()))
                if (under(k, l.rel)) {
                    It c = l.w.items.get(k);
                    if (c.add) l.w.items.remove(k); else { c.del = true; c.co = false; }
                }
            if (!flag("--nodisk")) { if (f.isDirectory()) deleteTree(f); else Files.deleteIfExists(f.toPath()); }
            changed = true;
            result(f.getPath(), 0);
        }
        return rc;
    }

    static void deleteTree(File f) throws IOException {
        File[] k = f.listFiles();
        if (k != null) for (File c : k) deleteTree(c);
        Files.deleteIfExists(f.toPath());
    }

    int move() throws Exception {
        List<String> p = plain();
        if (p.size() < 2) throw new Fail("Usage: mv <source> <destination>");
        File src = file(p.get(0)), dst = file(p.get(1));
        Loc a = need(src), b = need(dst);
        It it = a.w.items.get(a.rel);
        if (a.w != b.w || it == null || it.del) { say("<" + src + "> <" + dst + "> 1"); return 1; }
        if (b.w.items.containsKey(b.rel) && !b.w.items.get(b.rel).del) { say("<" + src + "> <" + dst + "> 1"); return 1; }
        if (src.exists() && !dst.exists()) { dst.getParentFile().mkdirs(); Files.move(src.toPath(), dst.toPath()); }
        for (String q = parentRel(b.rel); !a.w.items.containsKey(q); q = parentRel(q)) addOne(a.w, q);
        a.w.items.remove(a.rel);
        rekey(a.w, a.rel, b.rel);
        if (!it.add && it.from == null) it.from = a.rel;
        if (b.rel.equals(it.from)) it.from = null;
        a.w.items.put(b.rel, it);
        changed = true;
        say("<" + src + "> <" + dst + "> 0");
        return 0;
    }

    // ---- checkin --------------------------------------------------------------------------------------
    int checkin() throws Exception {
        List<File> t = targets();
        if (t.isEmpty()) t.add(new File(cwd));
        Loc first = need(t.get(0));
        Wk w = first.w;
        Repo r = repo(w);
        if (!w.selKind.equals("br")) throw new Fail("The workspace " + w.name + " is not working on a branch; nothing can be checked in.");
        boolean nchk = flag("--nchk");
        TreeMap<String, It> sel = new TreeMap<>();
        for (File f : t) {
            Loc l = need(f);
            if (l.w != w) throw new Fail("All the items must be in the workspace " + w.name + ".");
            for (String rel : new ArrayList<>(w.items.keySet()))
                if (under(rel, l.rel) && bits(w, rel) != 0) sel.put(rel, w.items.get(rel));
        }
        for (String rel : new ArrayList<>(sel.keySet()))
            for (String p = parentRel(rel); !p.equals("/"); p = parentRel(p))
                if (w.items.get(p) != null && (w.items.get(p).add || w.items.get(p).from != null)) sel.put(p, w.items.get(p));
        int head = Store.head(r, w.selName);
        Cs parent = r.css.get(head);
        Map<Integer, Integer> headItems = Store.byItem(r, parent.tree);
        for (Map.Entry<String, It> e : sel.entrySet()) {
            It it = e.getValue();
            if (it.rev >= 0 && headItems.containsKey(rev(w, it.rev).item) && headItems.get(rev(w, it.rev).item) != it.rev) {
                say("MERGE_NEEDED" + SEP + "The item " + abs(w, e.getKey()) + " was changed in changeset " + head
                        + " of branch " + w.selName + "; merge it before checking it in.");
                return 2;
            }
        }
        Cs cs = new Cs();
        cs.id = r.css.size(); cs.parent = head; cs.branch = w.selName; cs.owner = Store.USER;
        cs.date = System.currentTimeMillis(); cs.comment = comment(); cs.merged = w.mergeSrc;
        cs.tree = new TreeMap<>(parent.tree);
        Map<Integer, String> pathOf = new HashMap<>();
        for (Map.Entry<String, Integer> e : cs.tree.entrySet()) pathOf.put(r.revs.get(e.getValue()).item, e.getKey());
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, It> e : sel.entrySet()) {
            String rel = e.getKey();
            It it = e.getValue();
            File f = disk(w, rel);
            int b = bits(w, rel);
            String old = it.rev >= 0 ? pathOf.get(rev(w, it.rev).item) : null;
            if (it.del || (b & 256) != 0 && !it.add) {
                if (old != null) for (String k : new ArrayList<>(cs.tree.keySet())) if (under(k, old)) cs.tree.remove(k);
                lines.add("DE" + SEP + abs(w, rel));
                continue;
            }
            if (!f.exists()) continue;
            boolean moved = old != null && !old.equals(rel);
            if (!it.add && !moved && it.mrev < 0 && (b & 64) == 0 && !(nchk && it.co)) continue;
            String hash = it.dir ? null : s.putBlob(Files.readAllBytes(f.toPath()));
            int parentRev = it.rev >= 0 ? it.rev : it.mrev;
            Rev v = Store.newRev(r, cs.id, parentRev, it.dir, hash, cs.branch, rel);
            if (parentRev < 0) v.item = r.items++;
            if (moved) {
                for (String k : new ArrayList<>(cs.tree.keySet()))
                    if (k.startsWith(old + "/")) cs.tree.put(rel + k.substring(old.length()), cs.tree.remove(k));
                cs.tree.remove(old);
                lines.add("MV" + SEP + abs(w, it.from != null ? it.from : old) + SEP + abs(w, rel));
            } else lines.add((it.add ? "AD" : "CO") + SEP + abs(w, rel));
            cs.tree.put(rel, v.id);
        }
        if (lines.isEmpty() && w.mergeSrc < 0) {
            if (flag("--dontfailifempty")) return 0;
            throw new Fail("There are no changes to check in.");
        }
        for (Map.Entry<String, It> e : sel.entrySet()) {
            It it = e.getValue();
            if (it.del || !disk(w, e.getKey()).exists() && !it.add) { w.items.remove(e.getKey()); continue; }
            Integer nr = cs.tree.get(e.getKey());
            if (nr != null) it.rev = nr;
            it.add = false; it.co = false; it.from = null; it.mrev = -1;
        }
        r.css.add(cs);
        w.cs = cs.id;
        w.mergeSrc = -1;
        changed = true;
        for (String l : lines) say(l);
        say("CHANGESET" + SEP + "cs:" + cs.id + "@" + r.spec() + " (mount:'/')");
        return 0;
    }

    // ---- workspaces ---------------------------------------------------------------------------------
    /** The client configuration file: user and server. */
    File config(boolean write) throws IOException {
        File f = new File(s.home, "client.conf");
        // This writes fixed user and server values and takes no input, unlike the real configure
        // step, which asks for or accepts the server and credentials to use.
        if (write || !f.exists()) Files.write(f.toPath(), ("User=" + Store.USER + "\nServer=" + Store.SERVER + "\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    int configure() throws Exception {
        say("The client configuration was written to " + config(true));
        return 0;
    }

    int getconfig() throws Exception {
        if (!plain().contains("location")) throw new Fail("Unknown configuration key.");
        say(config(false).getPath());
        return 0;
    }

    int mkrep() {
        List<String> p = plain();
        if (p.isEmpty()) throw new Fail("Usage: mkrep [server] <name>");
        Repo r = s.mkRepo(p.get(p.size() - 1));
        changed = true;
        say("Repository " + r.name + " successfully created.");
        return 0;
    }

    static String machine;

    static String machine() {
        if (machine == null)
            try { machine = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { machine = "localhost"; }
        return machine;
    }

    int mkwk() throws Exception {
        List<String> p = plain();
        if (p.size() < 2) throw new Fail("Usage: mkwk <name> <path> [--repository=<rep>]");
        String name = p.get(0);
        File dir = file(p.get(1));
        if (s.wks.containsKey(name)) throw new Fail("The workspace " + name + " already exists.");
        if (loc(dir) != null) throw new Fail("The path " + dir + " is already in a workspace.");
        String rs = opt("--repository");
        if (rs == null || rs.isEmpty()) rs = s.repos.containsKey("default") ? "default" : s.mkRepo("default").name;
        Repo r = s.repo(rs);
        Wk w = new Wk();
        w.name = name; w.path = dir.getAbsolutePath(); w.repo = r.name; w.guid = UUID.randomUUID().toString();
        w.cs = -1;
        dir.mkdirs();
        File mark = new File(dir, ".plastic/plastic.workspace");
        mark.getParentFile().mkdirs();
        Files.write(mark.toPath(), (name + "\n" + w.guid + "\n").getBytes(StandardCharsets.UTF_8));
        s.wks.put(name, w);
        changed = true;
        load(w, Store.head(r, "/main"), "/", new ArrayList<>());
        say("Workspace " + name + " has been correctly created");
        return 0;
    }

    int mvwk() throws Exception {
        List<String> p = plain();
        if (p.size() < 2) throw new Fail("Usage: mvwk <workspace> <new path>");
        Wk w = p.get(0).startsWith("wk:") ? s.wks.get(Store.stripRepo(p.get(0).substring(3))) : s.wks.get(p.get(0));
        if (w == null) { Loc l = loc(file(p.get(0))); w = l == null ? null : l.w; }
        if (w == null) throw new Fail("The workspace " + p.get(0) + " does not exist.");
        File to = file(p.get(1)), from = new File(w.path);
        if (from.exists() && !to.exists()) { to.getParentFile().mkdirs(); Files.move(from.toPath(), to.toPath()); }
        if (!new File(to, ".plastic/plastic.workspace").exists()) throw new Fail("The workspace could not be moved to " + to + ".");
        w.path = to.getAbsolutePath();
        changed = true;
        say("Workspace " + w.name + " has been moved to " + w.path);
        return 0;
    }

    String wkLine(Wk w) { return w.name + SEP + w.path + SEP + machine() + SEP + w.guid; }

    int wkinfo() {
        List<String> p = plain();
        Loc l = loc(p.isEmpty() ? new File(cwd) : file(p.get(0)));
        if (l == null) { say("NOT_IN_WK" + SEP + (p.isEmpty() ? cwd : p.get(0)) + " is not in a workspace."); return 1; }
        say(wkLine(l.w));
        return 0;
    }

    int lwk() {
        for (Wk w : s.wks.values()) say(wkLine(w));
        return 0;
    }

    int workingInfo() {
        List<String> p = plain();
        Wk w = need(p.isEmpty() ? new File(cwd) : file(p.get(0))).w;
        int mode = w.selKind.equals("br") ? 1 : w.selKind.equals("lb") ? 2 : 3;
        say(mode + SEP + w.selName + SEP + repo(w).spec());
        return 0;
    }

    String selector(Wk w) {
        String kind = w.selKind.equals("br") ? "branch" : w.selKind.equals("lb") ? "label" : "changeset";
        return "repository \"" + w.repo + "\"\n  path \"/\"\n    " + kind + " \"" + w.selName + "\"";
    }

    int showSelector() {
        say(selector(wkHere()));
        return 0;
    }

    int setSelector() throws Exception {
        List<String> p = plain();
        Wk w = wkHere();
        String f = opt("--file");
        String text = f != null ? new String(Files.readAllBytes(file(f).toPath()), StandardCharsets.UTF_8) : p.isEmpty() ? "" : p.get(0);
        java.util.regex.Matcher m = Pattern.compile("(?s)repository\\s+\"([^\"]+)\".*?\\b(branch|label|changeset)\\s+\"([^\"]+)\"").matcher(text);
        if (!m.find()) throw new Fail("The selector is not valid.");
        Repo r = s.repo(m.group(1));
        String kind = m.group(2).equals("branch") ? "br" : m.group(2).equals("label") ? "lb" : "cs";
        return select(w, r, kind, m.group(3), true);
    }

    int switchTo() throws Exception {
        List<String> p = plain();
        if (p.isEmpty()) throw new Fail("Usage: switch <br:branch | lb:label | cs:changeset> [workspace path]");
        Wk w = p.size() > 1 ? need(file(p.get(1))).w : wkHere();
        String spec = p.get(0);
        String rp = Store.repoPart(spec);
        Repo r = rp != null ? s.repo(rp) : repo(w);
        String obj = Store.stripRepo(spec);
        if (obj.startsWith("lb:")) return select(w, r, "lb", obj.substring(3), false);
        if (obj.startsWith("cs:")) return select(w, r, "cs", obj.substring(3), false);
        return select(w, r, "br", obj.replaceFirst("^br:", ""), false);
    }

    /** Points the workspace at the object; a switch leaves loading the files to update. */
    int select(Wk w, Repo r, String kind, String name, boolean load) throws Exception {
        int target = kind.equals("br") ? Store.head(r, name) : kind.equals("lb") ? Store.label(r, name).cs : Store.cs(r, Integer.parseInt(name)).id;
        if (!r.name.equals(w.repo)) {
            for (It it : w.items.values()) if (it.add || it.co || it.del || it.from != null) throw new Fail("The workspace has pending changes.");
            for (String rel : new ArrayList<>(w.items.descendingKeySet())) if (!rel.equals("/")) { if (!w.items.get(rel).dir) Files.deleteIfExists(disk(w, rel).toPath()); }
            w.items.clear();
            w.repo = r.name;
        }
        w.selKind = kind; w.selName = name;
        changed = true;
        if (!load) return 0;
        List<String> lines = new ArrayList<>();
        load(w, target, "/", lines);
        for (String l : lines) say(l);
        return 0;
    }

    int target(Wk w) {
        Repo r = repo(w);
        return w.selKind.equals("br") ? Store.head(r, w.selName) : w.selKind.equals("lb") ? Store.label(r, w.selName).cs : Integer.parseInt(w.selName);
    }

    int update() throws Exception {
        List<File> t = targets();
        Loc l = need(t.isEmpty() ? new File(cwd) : t.get(0));
        List<String> lines = new ArrayList<>();
        String top = l.rel;
        for (File f : t) { Loc o = need(f); while (!under(o.rel, top)) top = parentRel(top); }
        load(l.w, target(l.w), top, lines);
        changed = true;
        for (String x : lines) say(x);
        return 0;
    }

    /** Brings the items at or below top to the revisions of changeset target; items with local changes stay. */
    void load(Wk w, int target, String top, List<String> lines) throws Exception {
        Repo r = repo(w);
        Cs cs = Store.cs(r, target);
        Map<Integer, Integer> theirs = Store.byItem(r, cs.tree);
        for (String rel : new ArrayList<>(w.items.descendingKeySet())) {
            It it = w.items.get(rel);
            if (it.rev < 0 || !under(rel, top) || theirs.containsKey(r.revs.get(it.rev).item)) continue;
            if (bits(w, rel) != 0) { lines.add("<M:" + abs(w, rel) + ">"); continue; }
            File f = disk(w, rel);
            String[] left = f.list();
            if (!it.dir || left == null || left.length == 0) Files.deleteIfExists(f.toPath());
            w.items.remove(rel);
            lines.add("<D:" + abs(w, rel) + ">");
        }
        for (Map.Entry<String, Integer> e : cs.tree.entrySet()) {
            String rel = e.getKey();
            Rev v = r.revs.get(e.getValue());
            String cur = null;
            for (Map.Entry<String, It> m : w.items.entrySet()) if (m.getValue().rev >= 0 && r.revs.get(m.getValue().rev).item == v.item) cur = m.getKey();
            if (!under(rel, top) && (cur == null || !under(cur, top))) continue;
            if (cur == null) {
                It other = w.items.get(rel);
                if (other != null) { lines.add("<M:" + abs(w, rel) + ">"); continue; }
                w.items.put(rel, new It(v.id, v.dir));
                if (v.dir) disk(w, rel).mkdirs(); else writeRev(w, rel, v.id);
                if (!rel.equals("/")) lines.add("<C:" + abs(w, rel) + ">");
                continue;
            }
            It it = w.items.get(cur);
            if (it.rev == v.id) continue;
            if (bits(w, cur) != 0 || !cur.equals(rel) && w.items.containsKey(rel)) { lines.add("<M:" + abs(w, cur) + ">"); continue; }
            if (!cur.equals(rel)) {
                File a = disk(w, cur), b = disk(w, rel);
                b.getParentFile().mkdirs();
                if (a.exists()) Files.move(a.toPath(), b.toPath());
                w.items.remove(cur);
                rekey(w, cur, rel);
                w.items.put(rel, it);
            }
            it.rev = v.id;
            if (!v.dir) writeRev(w, rel, v.id);
            lines.add("<U:" + abs(w, rel) + ">");
        }
        if (top.equals("/")) w.cs = target;
    }

    // ---- branches and labels --------------------------------------------------------------------------
    int mkbranch() throws Exception {
        List<String> p = plain();
        if (p.isEmpty()) throw new Fail("Usage: mkbranch <parent>/<name>");
        String spec = p.get(0);
        Repo r = Store.repoPart(spec) != null ? s.repo(Store.repoPart(spec)) : repo(wkHere());
        String name = Store.stripRepo(spec).replaceFirst("^br:", "");
        for (Branch b : r.branches) if (b.name.equals(name)) throw new Fail("The branch " + name + " already exists.");
        String parent = name.substring(0, Math.max(name.lastIndexOf('/'), 0));
        Branch b = new Branch();
        b.id = r.branches.size(); b.name = name; b.owner = Store.USER; b.date = System.currentTimeMillis(); b.comment = comment();
        if (opt("--label") != null) b.base = Store.csOf(r, "lb:" + Store.stripRepo(opt("--label")).replaceFirst("^lb:", ""));
        else if (opt("--changeset") != null) b.base = Store.csOf(r, "cs:" + Store.stripRepo(opt("--changeset")).replaceFirst("^cs:", ""));
        else b.base = Store.head(r, parent);
        r.branches.add(b);
        changed = true;
        say("Branch " + name + " has been created.");
        return 0;
    }

    int mklabel() throws Exception {
        List<String> p = plain();
        if (p.isEmpty()) throw new Fail("Usage: mklabel <name> [--changeset=<n>]");
        String spec = p.get(0);
        Wk w = loc(new File(cwd)) != null ? wkHere() : null;
        Repo r = Store.repoPart(spec) != null ? s.repo(Store.repoPart(spec)) : w != null ? repo(w) : null;
        if (r == null) throw new Fail("No repository given.");
        String name = Store.stripRepo(spec).replaceFirst("^lb:", "");
        for (Label l : r.labels) if (l.name.equals(name)) throw new Fail("The label " + name + " already exists.");
        Label l = new Label();
        l.id = r.labels.size(); l.name = name; l.owner = Store.USER; l.date = System.currentTimeMillis(); l.comment = comment();
        String c = opt("--changeset");
        l.cs = c != null ? Store.csOf(r, "cs:" + Store.stripRepo(c).replaceFirst("^cs:", "")) : w != null ? w.cs : Store.head(r, "/main");
        r.labels.add(l);
        changed = true;
        say("Label " + name + " has been created.");
        return 0;
    }
}
