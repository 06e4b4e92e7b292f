// Part of the stand-in for the VCS's command-line client and server: the stored data (repositories, workspaces).
package cmstub;

import java.io.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

class Store implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every repserver and repspec value this stub prints uses this one fixed address, whereas the
     * real client reports whichever server it is actually connected to.
     */
    static final String SERVER = "localhost:8087";
    static final String USER = System.getProperty("user.name");

    final Map<String, Repo> repos = new LinkedHashMap<>();
    final Map<String, Wk> wks = new LinkedHashMap<>();
    int nextRepoId = 1;
    transient File home;

    static class Repo implements Serializable {
        private static final long serialVersionUID = 1L;
        String name; int id; String owner; long date;
        final List<Branch> branches = new ArrayList<>();
        final List<Cs> css = new ArrayList<>();
        final List<Label> labels = new ArrayList<>();
        final List<Rev> revs = new ArrayList<>();
        int items;
        String spec() { return name + "@" + SERVER; }
    }
    static class Branch implements Serializable { private static final long serialVersionUID = 1L; int id; String name, owner, comment; int base; long date; }
    static class Label implements Serializable { private static final long serialVersionUID = 1L; int id; String name, owner, comment; int cs; long date; }
    static class Cs implements Serializable {
        private static final long serialVersionUID = 1L;
        int id, parent = -1, merged = -1; String branch, owner, comment; long date;
        TreeMap<String, Integer> tree = new TreeMap<>();   // repository path -> revision id
    }
    static class Rev implements Serializable {
        private static final long serialVersionUID = 1L;
        int id, item, parent = -1, cs; boolean dir; String hash, branch, path, owner; long date;
    }
    /** A workspace: the loaded revision of every controlled path, and the pending changes. */
    static class Wk implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, path, repo, guid, selKind = "br", selName = "/main"; int cs; int mergeSrc = -1;
        TreeMap<String, It> items = new TreeMap<>();
    }
    static class It implements Serializable {
        private static final long serialVersionUID = 1L;
        int rev = -1, mrev = -1; boolean dir, co, add, del; String from;
        It(int rev, boolean dir) { this.rev = rev; this.dir = dir; }
    }

    // ---- loading and saving -------------------------------------------------------------------
    static Store load(File home) throws Exception {
        // All state lives in one serialized file under home, which is read here and written back
        // by save, instead of on a server that the real client connects to for each command.
        File f = new File(home, "store.ser");
        Store s;
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)))) {
                s = (Store) in.readObject();
            }
        } else s = new Store();
        s.home = home;
        return s;
    }

    void save() throws IOException {
        File tmp = new File(home, "store.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), new File(home, "store.ser").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String putBlob(byte[] data) throws Exception {
        String h = sha1(data);
        File f = new File(home, "blobs/" + h);
        if (!f.exists()) { f.getParentFile().mkdirs(); Files.write(f.toPath(), data); }
        return h;
    }

    byte[] blob(String hash) throws IOException { return Files.readAllBytes(new File(home, "blobs/" + hash).toPath()); }

    static String hashOf(File f) throws Exception { return sha1(Files.readAllBytes(f.toPath())); }

    // ---- repositories and their objects ---------------------------------------------------------
    Repo mkRepo(String name) {
        if (repos.containsKey(name)) throw new Fail("The repository '" + name + "' already exists.");
        Repo r = new Repo();
        r.name = name; r.id = nextRepoId++; r.owner = USER; r.date = System.currentTimeMillis();
        Branch b = new Branch();
        b.name = "/main"; b.owner = USER; b.date = r.date; b.comment = ""; b.base = -1;
        r.branches.add(b);
        Rev root = newRev(r, 0, -1, true, null, "/main", "/");
        root.item = r.items++;
        Cs cs = new Cs();
        cs.branch = "/main"; cs.owner = USER; cs.date = r.date; cs.comment = "Root dir";
        cs.tree.put("/", root.id);
        r.css.add(cs);
        repos.put(name, r);
        return r;
    }

    static Rev newRev(Repo r, int cs, int parent, boolean dir, String hash, String branch, String path) {
        Rev v = new Rev();
        v.id = r.revs.size(); v.cs = cs; v.parent = parent; v.dir = dir; v.hash = hash; v.branch = branch;
        v.path = path; v.owner = USER; v.date = System.currentTimeMillis();
        v.item = parent >= 0 ? r.revs.get(parent).item : -1;
        r.revs.add(v);
        return v;
    }

    /** "rep", "rep@server", "rep@repserver:server". */
    Repo repo(String spec) {
        // The server part after '@' is cut off and ignored, so every spec resolves against this
        // single local store, unlike the real client, which sends the request to the named server.
        String name = spec.replaceFirst("^rep:", "");
        int at = name.indexOf('@');
        if (at >= 0) name = name.substring(0, at);
        Repo r = repos.get(name);
        if (r == null) throw new Fail("The repository '" + name + "' does not exist.");
        return r;
    }

    static Branch branch(Repo r, String name) {
        for (Branch b : r.branches) if (b.name.equals(name)) return b;
        throw new Fail("The branch '" + name + "' does not exist in repository " + r.name + ".");
    }

    static Label label(Repo r, String name) {
        for (Label l : r.labels) if (l.name.equals(name)) return l;
        throw new Fail("The label '" + name + "' does not exist in repository " + r.name + ".");
    }

    static Cs cs(Repo r, int id) {
        if (id < 0 || id >= r.css.size()) throw new Fail("The changeset " + id + " does not exist in repository " + r.name + ".");
        return r.css.get(id);
    }

    static int head(Repo r, String branch) {
        Branch b = branch(r, branch);
        for (int i = r.css.size() - 1; i >= 0; i--) if (r.css.get(i).branch.equals(b.name)) return i;
        return b.base;
    }

    /** The changeset an object spec names: "cs:3", "br:/main", "lb:v1", "/main" (optionally "@rep..."). */
    static int csOf(Repo r, String spec) {
        String s = stripRepo(spec);
        if (s.startsWith("cs:")) return cs(r, Integer.parseInt(s.substring(3))).id;
        if (s.startsWith("lb:")) return label(r, s.substring(3)).cs;
        if (s.startsWith("br:")) s = s.substring(3);
        if (s.startsWith("/")) return head(r, s);
        if (s.matches("\\d+")) return cs(r, Integer.parseInt(s)).id;
        return label(r, s).cs;
    }

    static String stripRepo(String spec) {
        int at = spec.indexOf('@');
        return at >= 0 ? spec.substring(0, at) : spec;
    }

    static String repoPart(String spec) {
        int at = spec.indexOf('@');
        return at >= 0 ? spec.substring(at + 1) : null;
    }

    /** Every changeset reachable from cs through parents and merge links, cs included. */
    static Set<Integer> ancestors(Repo r, int cs) {
        Set<Integer> seen = new HashSet<>();
        Deque<Integer> todo = new ArrayDeque<>(List.of(cs));
        while (!todo.isEmpty()) {
            int c = todo.pop();
            if (c < 0 || !seen.add(c)) continue;
            todo.push(r.css.get(c).parent);
            todo.push(r.css.get(c).merged);
        }
        return seen;
    }

    static int commonAncestor(Repo r, int a, int b) {
        Set<Integer> sa = ancestors(r, a);
        int best = -1;
        for (int c : ancestors(r, b)) if (sa.contains(c) && c > best) best = c;
        return best;
    }

    /** item id -> revision id of a changeset tree. */
    static Map<Integer, Integer> byItem(Repo r, Map<String, Integer> tree) {
        Map<Integer, Integer> m = new HashMap<>();
        for (int rev : tree.values()) m.put(r.revs.get(rev).item, rev);
        return m;
    }
}
