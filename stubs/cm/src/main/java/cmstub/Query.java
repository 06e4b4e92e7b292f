// Part of the stand-in for the VCS's command-line client and server: queries (find, ls, cat, annotate, log).
package cmstub;

import cmstub.Store.*;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

class Query {
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
    final Verbs v;
    final Store s;

    Query(Verbs v) { this.v = v; this.s = v.s; }

    int run() throws Exception {
        switch (v.verb) {
            case "listrepositories": return lrep();
            case "getmainbranch": return branches();
            case "find": return find();
            case "ls": return ls();
            case "cat": return cat();
            case "annotate": return annotate();
            default: return log();
        }
    }

    // ---- output formats ---------------------------------------------------------------------------------
    /** Fills "{name}", "{N}" and "{N:datepattern}" of a --format template. */
    String format(String tpl, Map<String, Object> fields, Object... pos) {
        String df = v.opt("--dateformat");
        SimpleDateFormat dateFmt = new SimpleDateFormat(df != null ? df : ISO);
        Matcher m = Pattern.compile("\\{(\\w+)(?::([^}]*))?}").matcher(tpl);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String k = m.group(1);
            Object val = k.matches("\\d+") ? (Integer.parseInt(k) < pos.length ? pos[Integer.parseInt(k)] : "") : fields.getOrDefault(k, "");
            String text;
            if (val instanceof Date) text = (m.group(2) != null ? new SimpleDateFormat(m.group(2)) : dateFmt).format((Date) val);
            else text = String.valueOf(val);
            if (!tpl.contains("start@_@line")) text = text.replaceAll("\r\n|\r|\n", " ");
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String location(Rev r) { return "br:" + r.branch + "#" + r.cs; }

    Map<String, Object> revFields(Repo r, Rev x) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", x.id); f.put("revid", x.id); f.put("parent", x.parent); f.put("parentrevid", x.parent);
        f.put("date", new Date(x.date)); f.put("owner", x.owner); f.put("branch", "br:" + x.branch);
        f.put("changeset", x.cs); f.put("changesetid", x.cs); f.put("item", x.item); f.put("itemid", x.item);
        f.put("path", x.path); f.put("type", x.dir ? "dir" : "txt"); f.put("comment", Store.cs(r, x.cs).comment);
        f.put("repository", r.name); f.put("repserver", Store.SERVER); f.put("repspec", r.spec());
        f.put("location", location(x));
        return f;
    }

    Map<String, Object> objFields(Repo r, String kind, int id) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("repository", r.name); f.put("repserver", Store.SERVER); f.put("repspec", r.spec());
        if (kind.equals("branch")) {
            Branch b = r.branches.get(id);
            f.put("id", b.id); f.put("name", b.name); f.put("date", new Date(b.date)); f.put("owner", b.owner);
            f.put("comment", b.comment); f.put("changeset", b.base);
            f.put("parent", b.name.lastIndexOf('/') > 0 ? b.name.substring(0, b.name.lastIndexOf('/')) : "");
        } else if (kind.equals("label")) {
            Label l = r.labels.get(id);
            f.put("id", l.id); f.put("name", l.name); f.put("date", new Date(l.date)); f.put("owner", l.owner);
            f.put("comment", l.comment); f.put("changeset", l.cs); f.put("branch", "br:" + r.css.get(l.cs).branch);
        } else {
            Cs c = r.css.get(id);
            f.put("id", c.id); f.put("changesetid", c.id); f.put("name", c.id); f.put("date", new Date(c.date));
            f.put("owner", c.owner); f.put("comment", c.comment); f.put("branch", "br:" + c.branch); f.put("parent", c.parent);
        }
        return f;
    }

    // ---- find -----------------------------------------------------------------------------------------------
    int find() throws Exception {
        String q = String.join(" ", v.plain()).trim();
        Matcher im = Pattern.compile("item\\s*=\\s*'([^']*)'").matcher(q);
        if (im.find()) {
            Verbs.Loc l = v.loc(v.file(im.group(1)));
            Store.It it = l == null ? null : l.w.items.get(l.rel);
            int rev = it == null ? -1 : it.rev >= 0 ? it.rev : it.mrev;
            q = q.replace(im.group(), "item=" + (rev >= 0 ? v.rev(l.w, rev).item : -1));
        }
        Matcher m = Pattern.compile("(?is)^(\\w+)(?:\\s+where\\s+(.*?))?(?:\\s+on\\s+repositor(?:y|ies)\\s+'([^']*)')?\\s*$").matcher(q);
        if (!m.find()) throw new Fail("Wrong query: " + q);
        String kind = m.group(1).toLowerCase().replaceFirst("(es|s)$", "");
        List<Repo> repos = new ArrayList<>();
        if (m.group(3) != null) repos.add(s.repo(m.group(3)));
        else if (v.loc(new File(v.cwd)) != null) repos.add(v.repo(v.wkHere()));
        else repos.addAll(s.repos.values());
        String fmt = v.opt("--format");
        for (Repo r : repos) {
            int n = kind.equals("revision") ? r.revs.size() : kind.equals("branch") ? r.branches.size()
                    : kind.equals("label") ? r.labels.size() : kind.equals("changeset") ? r.css.size() : -1;
            // Only the revision, branch, label and changeset object types are handled, and any
            // other type fails here; the real find command also accepts further object types, such
            // as attributes and shelves, which this stub rejects with this error.
            if (n < 0) throw new Fail("Unknown object type: " + m.group(1));
            for (int i = 0; i < n; i++) {
                Map<String, Object> f = kind.equals("revision") ? revFields(r, r.revs.get(i)) : objFields(r, kind, i);
                if (m.group(2) != null && !new Cond(m.group(2), f).eval()) continue;
                v.say(fmt != null ? format(fmt, f) : f.get("id") + " " + f.getOrDefault("name", f.get("path")));
            }
        }
        return 0;
    }

    /** A where clause: comparisons joined by and/or, with parentheses. */
    static class Cond {
        final List<String> t = new ArrayList<>();
        final Map<String, Object> f;
        int i;

        Cond(String text, Map<String, Object> f) {
            this.f = f;
            Matcher m = Pattern.compile("\\s*('[^']*'|-?\\d+|[A-Za-z_]\\w*|<=|>=|!=|<>|[=<>()])").matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) { t.add(m.group(1)); at = m.end(); }
            if (!text.substring(at).trim().isEmpty()) throw new Fail("Wrong query condition: " + text);
        }

        boolean eval() { boolean r = or(); if (i != t.size()) throw new Fail("Wrong query condition."); return r; }

        String next() { if (i >= t.size()) throw new Fail("Wrong query condition."); return t.get(i++); }

        boolean peek(String w) { return i < t.size() && t.get(i).equalsIgnoreCase(w); }

        boolean or() { boolean r = and(); while (peek("or")) { i++; r = and() | r; } return r; }

        boolean and() { boolean r = atom(); while (peek("and")) { i++; r = atom() & r; } return r; }

        boolean atom() {
            if (peek("(")) { i++; boolean r = or(); next(); return r; }
            String key = next().toLowerCase(), op = next(), val = next();
            if (val.startsWith("'")) val = val.substring(1, val.length() - 1);
            Object have = f.get(key);
            if (have == null) return false;
            int c;
            if (have instanceof Number && val.matches("-?\\d+")) c = Long.compare(((Number) have).longValue(), Long.parseLong(val));
            else if (have instanceof Date) c = Long.compare(((Date) have).getTime(), parseDate(val));
            else c = String.valueOf(have).compareToIgnoreCase(val);
            switch (op) {
                case "=": return c == 0;
                case "!=": case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        }

        static long parseDate(String d) {
            for (String p : new String[]{ISO, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"})
                try { return new SimpleDateFormat(p).parse(d).getTime(); } catch (Exception ignored) { }
            throw new Fail("Wrong date: " + d);
        }
    }

    int branches() {
        List<String> p = v.plain();
        Repo r = p.isEmpty() ? v.repo(v.wkHere()) : s.repo(p.get(0));
        String fmt = v.opt("--format");
        for (Branch b : r.branches) {
            Map<String, Object> f = objFields(r, "branch", b.id);
            v.say(fmt != null ? format(fmt, f) : b.name);
        }
        return 0;
    }

    int lrep() {
        String fmt = v.opt("--format");
        for (Repo r : s.repos.values())
            v.say(fmt != null ? format(fmt, Map.of("name", r.name, "server", Store.SERVER, "owner", r.owner, "id", r.id), r.name, Store.SERVER, r.owner, r.id)
                    : r.name + "@" + Store.SERVER);
        return 0;
    }

    // ---- one item's revision ----------------------------------------------------------------------------
    int ls() throws Exception {
        List<String> p = v.plain();
        String fmt = v.opt("--format");
        if (fmt == null) fmt = "{revid} {location} {path}";
        String tree = v.opt("--tree");
        Map<String, Object> f;
        if (tree != null) {
            Verbs.Loc here = v.loc(new File(v.cwd));
            Repo r = Store.repoPart(tree) != null ? s.repo(Store.repoPart(tree)) : v.repo(here != null ? here.w : v.wkHere());
            Cs cs = Store.cs(r, Store.csOf(r, tree.matches("\\d+(@.*)?") ? "cs:" + tree : tree));
            String path = p.isEmpty() ? "/" : p.get(0);
            Verbs.Loc l = v.loc(v.file(path));
            Integer rev = cs.tree.get(l != null && new File(path).isAbsolute() && !cs.tree.containsKey(path) ? l.rel : path);
            if (rev == null) throw new Fail("The item " + path + " is not in changeset " + cs.id + ".");
            f = revFields(r, r.revs.get(rev));
        } else {
            File file = p.isEmpty() ? new File(v.cwd) : v.file(p.get(0));
            Verbs.Loc l = v.loc(file);
            Store.It it = l == null ? null : l.w.items.get(l.rel);
            if (it == null || it.del) throw new Fail("The item " + file + " is not controlled.");
            Repo r = v.repo(l.w);
            if (it.rev >= 0) f = revFields(r, r.revs.get(it.rev));
            else {
                f = new LinkedHashMap<>();
                f.put("revid", -1); f.put("parentrevid", -1); f.put("date", new Date()); f.put("repspec", r.spec());
                f.put("owner", Store.USER); f.put("type", it.dir ? "dir" : "txt");
            }
            f.put("path", file.getPath());
            if ((v.bits(l.w, l.rel) & (1 | 4 | 8 | 64)) != 0) {
                f.put("location", "br:" + (l.w.selKind.equals("br") ? l.w.selName : "/main") + "#CO");
                f.put("parentrevid", it.rev >= 0 ? it.rev : -1);
            }
        }
        v.say(format(fmt, f, f.get("path"), f.get("date"), f.get("owner"), f.get("revid")));
        return 0;
    }

    /** A revision spec: "revid:N@rep", "path#cs:N", "path#br:/b[#N|#LAST]", "path#lb:x", or a workspace path. */
    Object[] resolveRev(String spec) {
        Matcher rid = Pattern.compile("^revid:(-?\\d+)(?:@(.*))?$").matcher(spec);
        if (rid.find()) {
            Repo r = rid.group(2) != null ? s.repo(rid.group(2)) : v.repo(v.wkHere());
            int id = Integer.parseInt(rid.group(1));
            if (id < 0 || id >= r.revs.size()) throw new Fail("The revision " + id + " does not exist.");
            return new Object[]{r, r.revs.get(id)};
        }
        Matcher m = Pattern.compile("^(.*?)#((?:cs|br|lb):.*)$").matcher(spec);
        String path = m.find() ? m.group(1) : spec, obj = m.matches() ? m.group(2) : null;
        Verbs.Loc l = v.loc(v.file(path));
        if (obj == null) {
            Store.It it = l == null ? null : l.w.items.get(l.rel);
            if (it == null || it.rev < 0) throw new Fail("The item " + path + " has no revision.");
            return new Object[]{v.repo(l.w), v.rev(l.w, it.rev)};
        }
        String rp = Store.repoPart(obj);
        Repo r = rp != null ? s.repo(rp) : l != null ? v.repo(l.w) : v.repo(v.wkHere());
        obj = Store.stripRepo(obj);
        Matcher bn = Pattern.compile("^br:([^#]*)#(\\d+)$").matcher(obj);
        int cs = bn.find() ? Integer.parseInt(bn.group(2)) : Store.csOf(r, obj.replaceFirst("#LAST$", ""));
        Cs c = Store.cs(r, cs);
        Integer rev = null;
        if (l != null) {
            Store.It it = l.w.items.get(l.rel);
            if (it != null && (it.rev >= 0 || it.mrev >= 0)) rev = Store.byItem(r, c.tree).get(r.revs.get(it.rev >= 0 ? it.rev : it.mrev).item);
            if (rev == null) rev = c.tree.get(l.rel);
        } else rev = c.tree.get(path);
        if (rev == null) throw new Fail("The item " + path + " is not in changeset " + cs + ".");
        return new Object[]{r, r.revs.get(rev)};
    }

    int cat() throws Exception {
        for (String a : v.plain()) {
            int semi = a.lastIndexOf(';');
            Object[] rr = resolveRev(semi >= 0 ? a.substring(0, semi) : a);
            Rev x = (Rev) rr[1];
            if (x.dir) throw new Fail("The revision " + x.id + " is a directory.");
            byte[] data = s.blob(x.hash);
            String o = v.opt("--file");
            if (semi >= 0 || o != null) {
                File to = v.file(semi >= 0 ? a.substring(semi + 1) : o);
                if (to.getParentFile() != null) to.getParentFile().mkdirs();
                Files.write(to.toPath(), data);
            } else {
                String t = new String(data, StandardCharsets.UTF_8);
                v.out.print(t.isEmpty() || t.endsWith("\n") ? t : t + "\n");
            }
        }
        return 0;
    }

    // ---- history-based queries ------------------------------------------------------------------------
    static List<String> lines(byte[] data) {
        List<String> l = new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\r\n|\r|\n", -1)));
        if (l.get(l.size() - 1).isEmpty()) l.remove(l.size() - 1);
        return l;
    }

    /** match[j] = index in a of the line b[j] keeps (longest common subsequence), or -1. */
    static int[] lcs(List<String> a, List<String> b) {
        int[][] d = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--)
            for (int j = b.size() - 1; j >= 0; j--)
                d[i][j] = a.get(i).equals(b.get(j)) ? d[i + 1][j + 1] + 1 : Math.max(d[i + 1][j], d[i][j + 1]);
        int[] match = new int[b.size()];
        Arrays.fill(match, -1);
        for (int i = 0, j = 0; i < a.size() && j < b.size(); ) {
            if (a.get(i).equals(b.get(j))) { match[j] = i; i++; j++; }
            else if (d[i + 1][j] >= d[i][j + 1]) i++;
            else j++;
        }
        return match;
    }

    int annotate() throws Exception {
        List<String> p = v.plain();
        if (p.isEmpty()) throw new Fail("Usage: annotate <path | revid:N@rep>");
        Object[] rr = resolveRev(p.get(0));
        Repo r = (Repo) rr[0];
        List<Rev> chain = new ArrayList<>();
        for (Rev x = (Rev) rr[1]; x != null; x = x.parent >= 0 ? r.revs.get(x.parent) : null) chain.add(0, x);
        List<String> prev = new ArrayList<>();
        List<Rev> who = new ArrayList<>();
        for (Rev x : chain) {
            if (x.dir) throw new Fail("Directories cannot be annotated.");
            List<String> cur = lines(s.blob(x.hash));
            int[] match = lcs(prev, cur);
            List<Rev> w = new ArrayList<>();
            for (int j = 0; j < cur.size(); j++) w.add(match[j] >= 0 ? who.get(match[j]) : x);
            prev = cur;
            who = w;
        }
        SimpleDateFormat iso = new SimpleDateFormat(ISO);
        for (int j = 0; j < prev.size(); j++) {
            Rev x = who.get(j);
            v.say("start@_@line" + String.join(Verbs.SEP, x.owner, "" + x.id, "" + x.parent, iso.format(new Date(x.date)),
                    location(x), r.spec(), prev.get(j)) + "new@_@line");
        }
        return 0;
    }

    int log() throws Exception {
        Verbs.Loc here = v.loc(new File(v.cwd));
        List<String> p = v.plain();
        String to = p.isEmpty() ? null : p.get(0), from = v.opt("--from");
        String rp = to != null && Store.repoPart(to) != null ? Store.repoPart(to) : from != null ? Store.repoPart(from) : null;
        Repo r = rp != null ? s.repo(rp) : v.repo(here != null ? here.w : v.wkHere());
        int hi = to != null ? Store.csOf(r, to) : r.css.size() - 1;
        int lo = from != null ? Store.csOf(r, from) : to != null ? hi - 1 : -1;
        SimpleDateFormat iso = new SimpleDateFormat(ISO);
        for (Cs c : r.css) {
            if (c.id <= lo || c.id > hi) continue;
            v.say("start@_@line" + String.join(Verbs.SEP, "" + c.id, r.spec(), c.owner, iso.format(new Date(c.date)), c.comment) + "new@_@line");
        }
        return 0;
    }
}
