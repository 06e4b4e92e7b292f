/*
 * Exercises the plugin's local-change commands against real workspaces made with the cm client.
 * Each test builds a workspace with IdeFixture.cm, opens it in an IdeFixture and runs text
 * commands or actions through run. It then checks the returned text, the files on disk or cm's own
 * output. Commands that open modal message windows go through messages, which hands answer to
 * IdeFixture.answerNextWindow before the command runs and waits on a latch until the expected
 * windows are confirmed. Each fixture is closed by try-with-resources, so the moved-workspace test
 * checks cm only after the close.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.intellij.openapi.vcs.changes.Change;
import org.junit.Test;

import javax.swing.JDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LocalChangesTest {
    /** A workspace with a.txt, d/b.txt and ignore.conf (*.log) checked in, and c.txt private. */
    private static File workspace() throws Exception {
        File wk = IdeFixture.newWorkspace();
        IdeFixture.write(wk, "a.txt", "one\n");
        IdeFixture.write(wk, "d/b.txt", "two\n");
        IdeFixture.write(wk, "ignore.conf", "*.log\n");
        IdeFixture.cm(wk, "add", "a.txt", "d/b.txt", "ignore.conf");
        IdeFixture.cm(wk, "checkin", "-c=first");
        // c.txt is written after the checkin and never added, so every test starts with it
        // private.
        IdeFixture.write(wk, "c.txt", "three\n");
        return wk;
    }

    /** Runs a command that opens message windows one after another; returns their texts, each answered with OK. */
    private static String messages(IdeFixture ide, String command, int windows) throws Exception {
        // StringBuffer appends are synchronized, because the texts are added from the window
        // callback while this thread waits on the latch.
        StringBuffer shown = new StringBuffer();
        CountDownLatch answered = new CountDownLatch(windows);
        answer(shown, answered);
        ide.run(command);
        // Waits at most ten seconds. Whether or not every window was answered, the texts gathered
        // so far are returned, and the caller's assertion on them decides.
        answered.await(10, TimeUnit.SECONDS);
        return shown.toString();
    }

    /** Answers the next window and any other message window showing with it (messages posted together nest). */
    private static void answer(StringBuffer shown, CountDownLatch answered) {
        IdeFixture.answerNextWindow(next -> {
            // Every showing dialog is answered in one pass because messages posted together nest,
            // and each one counts the latch down once. With windows set to 2, two nested dialogs
            // end in a single pass, while two sequential ones need this callback plus one
            // re-registration.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    shown.append(IdeFixture.text(window));
                    IdeFixture.click(window, "OK");
                    answered.countDown();
                }
            }
            // Once the count reaches zero, no further callback is registered.
            if (answered.getCount() > 0) {
                answer(shown, answered);
            }
        });
    }

    /**
     * Each wanted line must appear whole. The leading "\n" lets the first line match, and the
     * trailing one keeps "ADDED p" from matching "ADDED p/q". The last output line counts only if
     * it ends with a newline.
     */
    private static void assertLines(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output, ("\n" + output).contains("\n" + line + "\n"));
        }
    }

    @Test
    public void changesShowEachKindOfChange() throws Exception {
        File wk = workspace();
        IdeFixture.write(wk, "e.txt", "e\n");
        IdeFixture.write(wk, "f.txt", "f\n");
        IdeFixture.cm(wk, "add", "e.txt", "f.txt");
        IdeFixture.cm(wk, "checkin", "-c=second");
        IdeFixture.write(wk, "a.txt", "changed\n");
        // A checkout with no content change still lists as MODIFIED, and the moved e.txt lists
        // under its new name e2.txt.
        IdeFixture.cm(wk, "checkout", "d/b.txt");
        IdeFixture.cm(wk, "move", "e.txt", "e2.txt");
        IdeFixture.cm(wk, "remove", "f.txt");
        IdeFixture.write(wk, "n.txt", "n\n");
        IdeFixture.cm(wk, "add", "n.txt");
        IdeFixture.write(wk, "x.log", "x\n");
        try (IdeFixture ide = new IdeFixture(wk)) {
            String changes = ide.run("changes");
            assertLines(changes, "ADDED n.txt", "DELETED f.txt", "MODIFIED a.txt", "MODIFIED d/b.txt", "MODIFIED e2.txt",
                    "UNVERSIONED c.txt", "IGNORED x.log");
            // Exactly seven lines, so nothing else is reported, neither the checked-in ignore.conf
            // nor the old name e.txt.
            assertEquals(changes, 7, changes.split("\n").length);
        }
    }

    @Test
    public void addTakesPrivateParentsAndSaysWhenNothingIsLeft() throws Exception {
        File wk = workspace();
        IdeFixture.write(wk, "p/q/z.txt", "z\n");
        IdeFixture.write(wk, "r/s.txt", "s\n");
        try (IdeFixture ide = new IdeFixture(wk)) {
            // Adding p/q/z.txt must also add its private parents p and p/q, and adding the
            // directory r adds r/s.txt inside it.
            ide.run("action Evbetro.Add p/q/z.txt r");
            assertLines(ide.run("changes"), "ADDED p", "ADDED p/q", "ADDED p/q/z.txt", "ADDED r", "ADDED r/s.txt");
            // d holds only the checked-in b.txt, so this add finds nothing and shows one message.
            assertTrue(messages(ide, "action Evbetro.Add d", 1).startsWith("There are no files to add to version control.\n"));
        }
    }

    @Test
    public void editChecksOutAndMakesWritable() throws Exception {
        File wk = workspace();
        // Both files are made read-only for everyone. Edit must make the checked-in a.txt and the
        // private c.txt writable, but only a.txt becomes a checkout.
        assertTrue(new File(wk, "a.txt").setWritable(false, false));
        assertTrue(new File(wk, "c.txt").setWritable(false, false));
        try (IdeFixture ide = new IdeFixture(wk)) {
            assertEquals("a.txt is writable\n", ide.run("edit a.txt"));
            assertEquals("c.txt is writable\n", ide.run("edit c.txt"));
            ide.run("action Evbetro.Edit d");
            assertLines(ide.run("changes"), "MODIFIED a.txt", "MODIFIED d/b.txt");
            // The first Edit of d already checked out d/b.txt, so this second one finds nothing
            // left and shows one message.
            assertTrue(messages(ide, "action Evbetro.Edit d", 1).startsWith("There are no files to check out.\n"));
        }
    }

    @Test
    public void commitChecksInOneChangesetAndReportsErrors() throws Exception {
        File wk = workspace();
        IdeFixture.write(wk, "a.txt", "changed\n");
        IdeFixture.cm(wk, "checkout", "d/b.txt");
        try (IdeFixture ide = new IdeFixture(wk)) {
            // Turned on before the commit; the assertion after it shows the commit leaves the
            // setting unchanged.
            PlasticSettings.getSettings(ide.ide().getProject()).setNeedRevertUnchanged(true);
            // The private c.txt goes in with the changed a.txt, as two changes in one changeset;
            // the checked-out d/b.txt is not named.
            assertEquals("committed 2 change(s)\n", ide.run("commit second a.txt c.txt"));
            String log = IdeFixture.cm(wk, "log");
            // Counts occurrences of the marker in cm's log output; three are expected once this
            // commit is made.
            assertEquals(log, 3, log.split("start@_@line").length - 1);
            assertTrue(log, log.contains("second"));
            assertTrue(PlasticSettings.getSettings(ide.ide().getProject()).getNeedRevertUnchanged());
            // d/b.txt is only checked out with unchanged content, so cm finds nothing to check in
            // and the command reports its error.
            assertEquals("error: There are no changes to check in.\ncommit failed\n", ide.run("commit third d/b.txt"));
        }
    }

    @Test
    public void rollbackUndoesChangesAndUnchangedCheckouts() throws Exception {
        File wk = workspace();
        IdeFixture.write(wk, "a.txt", "changed\n");
        IdeFixture.cm(wk, "checkout", "d/b.txt");
        IdeFixture.write(wk, "n.txt", "n\n");
        IdeFixture.cm(wk, "add", "n.txt");
        try (IdeFixture ide = new IdeFixture(wk)) {
            assertEquals("rolled back 2 change(s)\n", ide.run("rollback a.txt d/b.txt n.txt"));
            // The added n.txt stays on disk as a private file after its add is rolled back.
            assertEquals("UNVERSIONED c.txt\nUNVERSIONED n.txt\n", ide.run("changes"));
            assertEquals("one\n", Files.readString(new File(wk, "a.txt").toPath()));
        }
    }

    @Test
    public void newFileIsAdded() throws Exception {
        try (IdeFixture ide = new IdeFixture(workspace())) {
            ide.run("new d/n.txt");
            assertLines(ide.run("changes"), "ADDED d/n.txt");
        }
    }

    @Test
    public void deleteRemovesInTheVcs() throws Exception {
        File wk = workspace();
        try (IdeFixture ide = new IdeFixture(wk)) {
            ide.run("delete d/b.txt");
            // Removing a file also lists its parent directory d as MODIFIED.
            assertLines(ide.run("changes"), "DELETED d/b.txt", "MODIFIED d");
            assertFalse(new File(wk, "d/b.txt").exists());
        }
    }

    @Test
    public void fileDeletedOnDiskIsDeletedAndKeepsItsHistory() throws Exception {
        File wk = workspace();
        // Deleted outside the IDE, before the fixture opens.
        assertTrue(new File(wk, "a.txt").delete());
        try (IdeFixture ide = new IdeFixture(wk)) {
            assertLines(ide.run("changes"), "DELETED a.txt");
            for (Change change : ide.ide().changes()) {
                // Every listed change here is a deletion, with no after revision.
                assertNull(change.getAfterRevision());
            }
            assertTrue(ide.run("history a.txt").endsWith(" | first\n"));
        }
    }

    @Test
    public void moveFilesDirectoriesAndTheWorkspaceRoot() throws Exception {
        File wk = workspace();
        // The target is a sibling path named after the workspace plus "moved", outside the
        // workspace itself.
        File moved = new File(wk.getPath() + "moved");
        try (IdeFixture ide = new IdeFixture(wk)) {
            ide.run("move a.txt d/a2.txt");
            ide.run("move d e");
            String changes = IdeFixture.cm(wk, "getchanges", "--moved");
            // Each move shows in cm's moved list as one entry holding the old full path followed
            // by the new one.
            assertTrue(changes, changes.contains(wk + "/a.txtdef#_#sep" + wk + "/e/a2.txt"));
            assertTrue(changes, changes.contains(wk + "/ddef#_#sep" + wk + "/e"));
            File out = Files.createTempDirectory("out").toFile();
            // Moving out of the workspace opens two message windows, one of which names the target
            // as outside any workspace.
            String shown = messages(ide, "move ignore.conf " + out + "/ignore.conf", 2);
            assertTrue(shown, shown.contains("The path " + out + "/ignore.conf is not in a workspace."));
            // Moves the workspace root itself. The checks below run after the fixture has closed,
            // against the new location.
            ide.run("move " + wk + " " + moved);
        }
        assertTrue(IdeFixture.cm(moved, "listworkspaces").contains(moved.getPath()));
        assertTrue(new File(moved, "e/a2.txt").exists());
    }

    @Test
    public void offlineDirectoryDeleteAndMoveAreRefused() throws Exception {
        File wk = workspace();
        // m gets a checked-in file, so both d and m are versioned directories when the VCS goes
        // offline.
        IdeFixture.write(wk, "m/c.txt", "c\n");
        IdeFixture.cm(wk, "add", "m/c.txt");
        IdeFixture.cm(wk, "checkin", "-c=second");
        try (IdeFixture ide = new IdeFixture(wk)) {
            ide.run("offline");
            String shown = ide.run("delete d");
            assertTrue(shown, shown.contains("Directories cannot be deleted while the VCS is offline."));
            shown = ide.run("move m m2");
            assertTrue(shown, shown.contains("Rename or move directories is not supported in offline mode."));
        }
    }
}
