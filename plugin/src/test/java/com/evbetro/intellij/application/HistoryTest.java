package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest {
    private static final String ME = System.getProperty("user.name");

    @Test
    public void historyListsTheRevisionsAndTheSelectionLeavesOutTheCurrentOne() throws Exception {
        File wk = workspaceWithHistory();
        try (IdeFixture ide = new IdeFixture(wk)) {
            assertEquals("/main#1 | " + ME + " | first\n/main#2 | " + ME + " | second\n/main/task#3 | " + ME
                + " | on task\n", withoutDates(ide.run("history a.txt")));
            assertEquals("/main#1 | " + ME + " | first\n/main#2 | " + ME + " | second\n",
                withoutDates(ide.run("history-selection a.txt")));
            String shown = ide.run("history priv.txt");
            assertTrue(shown, shown.contains("There is no history to show for " + new File(wk, "priv.txt")));
        }
    }

    @Test
    public void annotateGivesEachLineTheRevisionThatLastChangedIt() throws Exception {
        try (IdeFixture ide = new IdeFixture(workspaceWithHistory())) {
            assertEquals("br:/main/task#3 | " + ME + " | uno\nbr:/main#2 | " + ME + " | two\nrevisions: 3\n",
                withoutDates(ide.run("annotate a.txt")));
            assertEquals("revisions: 0\n", ide.run("annotate priv.txt"));
        }
    }

    @Test
    public void diffComparesTheLocalFileWithItsWorkspaceRevision() throws Exception {
        File wk = workspaceWithHistory();
        IdeFixture.cm(wk, "checkout", new File(wk, "a.txt").getPath());
        IdeFixture.write(wk, "a.txt", "uno\ntwo\nthree\n");
        try (IdeFixture ide = new IdeFixture(wk)) {
            assertEquals("revision /main/task#3\n+ three\n", ide.run("diff a.txt"));
            assertEquals("no repository version of priv.txt\n", ide.run("diff priv.txt"));
        }
    }

    /** a.txt: two changesets on /main, then one on /main/task; priv.txt is private. */
    private static File workspaceWithHistory() throws Exception {
        File wk = IdeFixture.newWorkspace();
        String a = IdeFixture.write(wk, "a.txt", "one\n").getPath();
        IdeFixture.cm(wk, "add", a);
        IdeFixture.cm(wk, "checkin", "-c=first", a);
        IdeFixture.cm(wk, "checkout", a);
        IdeFixture.write(wk, "a.txt", "one\ntwo\n");
        IdeFixture.cm(wk, "checkin", "-c=second", a);
        IdeFixture.cm(wk, "mkbranch", "br:/main/task");
        IdeFixture.cm(wk, "switch", "br:/main/task");
        IdeFixture.cm(wk, "update");
        IdeFixture.cm(wk, "checkout", a);
        IdeFixture.write(wk, "a.txt", "uno\ntwo\n");
        IdeFixture.cm(wk, "checkin", "-c=on task", a);
        IdeFixture.write(wk, "priv.txt", "private\n");
        return wk;
    }

    /** Drops the date column: "revision | date | author | text" becomes "revision | author | text". */
    private static String withoutDates(String shown) {
        return shown.replaceAll("(?m)^([^|\\n]+) \\| [^|\\n]+ \\| ", "$1 | ");
    }
}
