// Part of the stand-in for the VCS's command-line client and server: the shell loop and one-shot runs.
package cmstub;

import java.io.*;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.*;

/**
 * Runs one command and exits with its code, or in shell mode reads command lines from standard
 * input, runs each and ends its output with a CommandResult line. Each run takes a file lock in
 * the data folder, loads the store and saves it only when the command changed something.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), false, StandardCharsets.UTF_8);
        String cwd = System.getProperty("user.dir");
        if (args.length == 0 || !args[0].equals("shell")) {
            int r = run(new ArrayList<>(Arrays.asList(args)), cwd, null, out);
            out.flush();
            System.exit(r);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String a : args)
            if (a.startsWith("--commfile=")) new File(a.substring("--commfile=".length())).delete();
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line);
            if (words.isEmpty()) continue;
            String verb = words.get(0);
            if (verb.equals("exit")) break;
            if (verb.equals("cd")) {
                if (words.size() > 1 && new File(words.get(1)).isDirectory()) cwd = new File(words.get(1)).getAbsolutePath();
                continue;
            }
            List<String> paths = null;
            // A trailing lone dash makes the following input lines, up to a blank one, the
            // command's paths.
            if (line.endsWith(" -") && words.get(words.size() - 1).equals("-")) {
                words.remove(words.size() - 1);
                paths = new ArrayList<>();
                String p;
                // a blank line after each path lets a client that writes one path per line read go on
                while ((p = in.readLine()) != null && !p.isEmpty()) {
                    paths.add(p);
                    out.print("\n");
                    out.flush();
                }
            }
            int r = run(words, cwd, paths, out);
            out.print("CommandResult " + r + "\n");
            out.flush();
        }
        out.flush();
    }

    static int run(List<String> words, String cwd, List<String> paths, PrintStream out) {
        String home = System.getenv("CM_STUB_HOME");
        File dir = new File(home != null && !home.isEmpty() ? home : System.getProperty("user.home") + "/.cmstub");
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) { // the data folder stands for the server: without it nothing connects
            out.print(Verbs.errorLine(words.get(0), words, "Cannot connect to the server " + Store.SERVER + ": " + dir + " cannot be used.", 1) + "\n");
            return 1;
        }
        try (FileChannel ch = FileChannel.open(new File(dir, "lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = ch.lock()) {
            Store store = Store.load(dir);
            Verbs v = new Verbs(store, cwd, words.get(0), words.subList(1, words.size()), paths, out);
            int r = v.run();
            if (v.changed) store.save();
            return r;
        } catch (Fail f) {
            out.print(Verbs.errorLine(words.get(0), words, f.getMessage(), f.code) + "\n");
            return f.code;
        } catch (Exception e) {
            out.print(Verbs.errorLine(words.get(0), words, "Error: " + e, 1) + "\n");
            return 1;
        }
    }

    /** Words of a command line: blank-separated; "..." quotes (a doubled quote is one quote, backslash is literal). */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (q) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { w.append('"'); i++; }
                else if (c == '"') q = false;
                else w.append(c);
            } else if (Character.isWhitespace(c)) {
                if (w != null) { words.add(w.toString()); w = null; }
            } else {
                if (w == null) w = new StringBuilder();
                if (c == '"') q = true; else w.append(c);
            }
        }
        if (w != null) words.add(w.toString());
        return words;
    }
}

class Fail extends RuntimeException {
    final int code;
    Fail(String msg) { this(msg, 1); }
    Fail(String msg, int code) { super(msg); this.code = code; }
}
