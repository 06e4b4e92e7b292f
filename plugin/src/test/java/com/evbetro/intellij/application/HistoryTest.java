/*
 * Tests the version-control history, annotate and diff support against real workspaces. Each test
 * builds a fresh workspace with workspaceWithHistory, so tests share no repository state. Each
 * then opens the workspace in an IdeFixture and compares the text printed by IDE commands with
 * expected strings. Dates vary from run to run, so history-style output goes through withoutDates
 * before it is compared.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.application.changes.PlasticBinaryContentRevision;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.history.VcsAbstractHistorySession;
import com.intellij.openapi.vcs.history.VcsAppendableHistorySessionPartner;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.vcsUtil.VcsUtil;
import org.junit.Test;

import javax.swing.SwingUtilities;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HistoryTest {
    /**
     * The expected author column is the current user's name, because every checkin here is made by
     * cm running as that user.
     */
    private static final String ME = System.getProperty("user.name");

    @Test
    public void historyListsTheRevisionsAndTheSelectionLeavesOutTheCurrentOne() throws Exception {
        File wk = workspaceWithHistory();
        try (IdeFixture ide = new IdeFixture(wk)) {
            // a.txt has three revisions: two on /main and one on /main/task; history-selection
            // lists only the first two.
            assertEquals("/main#1 | " + ME + " | first\n/main#2 | " + ME + " | second\n/main/task#3 | " + ME
                + " | on task\n", withoutDates(ide.run("history a.txt")));
            assertEquals("/main#1 | " + ME + " | first\n/main#2 | " + ME + " | second\n",
                withoutDates(ide.run("history-selection a.txt")));
            String shown = ide.run("history priv.txt");
            // priv.txt was never added, so the message names its absolute path instead of listing
            // revisions.
            assertTrue(shown, shown.contains("There is no history to show for " + new File(wk, "priv.txt")));
            // the IDE asks for the history off the event thread, and the query stays there
            List<String> read = new ArrayList<>();
            PlasticHistoryProvider provider =
                (PlasticHistoryProvider) PlasticVcs.getInstance(ide.ide().getProject()).getVcsHistoryProvider();
            provider.reportAppendableHistory(
                VcsUtil.getFilePath(new File(wk, "a.txt")), new VcsAppendableHistorySessionPartner() {
                    public void reportCreatedEmptySession(VcsAbstractHistorySession session) {
                    }

                    public void acceptRevision(VcsFileRevision revision) {
                        // Adding a suffix for event-thread delivery makes the assertion below fail
                        // if any revision arrives on the Swing thread, because the expected
                        // strings carry no suffix.
                        read.add(revision.getRevisionNumber().asString()
                            + (SwingUtilities.isEventDispatchThread() ? " on the event thread" : ""));
                    }
                });
            assertEquals(List.of("/main#1", "/main#2", "/main/task#3"), read);
        }
    }

    @Test
    public void annotateGivesEachLineTheRevisionThatLastChangedIt() throws Exception {
        File wk = workspaceWithHistory();
        try (IdeFixture ide = new IdeFixture(wk)) {
            // "uno" was last changed in /main/task#3 and "two" in /main#2; the count of 3 is the
            // file's revisions, not its lines.
            assertEquals("br:/main/task#3 | " + ME + " | uno\nbr:/main#2 | " + ME + " | two\nrevisions: 3\n",
                withoutDates(ide.run("annotate a.txt")));
            // A private file yields no revisions, both in printed output and in the provider's
            // annotation.
            assertEquals("revisions: 0\n", ide.run("annotate priv.txt"));
            assertFalse(PlasticVcs.getInstance(ide.ide().getProject()).getAnnotationProvider()
                .annotate(LocalFileSystem.getInstance().findFileByIoFile(new File(wk, "priv.txt"))).revisionsNotEmpty());
        }
    }

    @Test
    public void diffComparesTheLocalFileWithItsWorkspaceRevision() throws Exception {
        File wk = workspaceWithHistory();
        // a.txt gains a third local line, and logo.png is checked in as "png one" and then edited
        // to "png two", so both show as local changes.
        IdeFixture.cm(wk, "checkout", new File(wk, "a.txt").getPath());
        IdeFixture.write(wk, "a.txt", "uno\ntwo\nthree\n");
        String png = IdeFixture.write(wk, "logo.png", "png one\n").getPath();
        IdeFixture.cm(wk, "add", png);
        IdeFixture.cm(wk, "checkin", "-c=logo", png);
        IdeFixture.cm(wk, "checkout", png);
        IdeFixture.write(wk, "logo.png", "png two\n");
        try (IdeFixture ide = new IdeFixture(wk)) {
            // The workspace revision already holds "uno\ntwo", so only the added line appears.
            assertEquals("revision /main/task#3\n+ three\n", ide.run("diff a.txt"));
            assertEquals("no repository version of priv.txt\n", ide.run("diff priv.txt"));
            // the base of a local change to a binary file comes from the repository
            Change logo = ide.ide().changes().stream()
                .filter(c -> c.getAfterRevision().getFile().getName().equals("logo.png")).findFirst().get();
            // The before revision must hold the checked-in bytes, not the local "png two".
            assertArrayEquals("png one\n".getBytes(),
                ((PlasticBinaryContentRevision) logo.getBeforeRevision()).getBinaryContent());
        }
    }

    /** a.txt: two changesets on /main, then one on /main/task; priv.txt is private. */
    private static File workspaceWithHistory() throws Exception {
        File wk = IdeFixture.newWorkspace();
        String a = IdeFixture.write(wk, "a.txt", "one\n").getPath();
        IdeFixture.cm(wk, "add", a);
        // Changesets are numbered in checkin order: first is 1, second is 2 and "on task" is 3.
        IdeFixture.cm(wk, "checkin", "-c=first", a);
        IdeFixture.cm(wk, "checkout", a);
        IdeFixture.write(wk, "a.txt", "one\ntwo\n");
        IdeFixture.cm(wk, "checkin", "-c=second", a);
        // The workspace switches and updates to the task branch before the third checkin, so that
        // checkin lands on /main/task.
        IdeFixture.cm(wk, "mkbranch", "br:/main/task");
        IdeFixture.cm(wk, "switch", "br:/main/task");
        IdeFixture.cm(wk, "update");
        IdeFixture.cm(wk, "checkout", a);
        IdeFixture.write(wk, "a.txt", "uno\ntwo\n");
        IdeFixture.cm(wk, "checkin", "-c=on task", a);
        // priv.txt is written but never added, so it stays private.
        IdeFixture.write(wk, "priv.txt", "private\n");
        return wk;
    }

    /** Drops the date column: "revision | date | author | text" becomes "revision | author | text". */
    private static String withoutDates(String shown) {
        // The (?m) flag makes ^ match at each line start, and the column patterns exclude | and
        // newlines, so only the second column is removed; "/main#1 | D | me | first" becomes
        // "/main#1 | me | first".
        return shown.replaceAll("(?m)^([^|\\n]+) \\| [^|\\n]+ \\| ", "$1 | ");
    }
}
