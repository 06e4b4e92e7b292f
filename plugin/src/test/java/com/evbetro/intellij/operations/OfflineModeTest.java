/*
 * Tests offline mode, in which file operations are recorded in VcsOperationLog rather than sent to
 * cm, and going online replays them. openOffline builds and opens a workspace, lists its changes,
 * then switches offline; each test closes the fixture it returns. Tests compare pending operation
 * class names in log order, change listings sorted line by line, file contents, and cm's
 * getchanges output before and after the replay.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.application.changes.PlasticCachingContentRevision;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflineModeTest {
    /** A workspace with a.txt, b.txt, m.txt checked in and n.txt private, opened, listed once, then taken offline. */
    private static IdeFixture openOffline() throws Exception {
        File workspace = IdeFixture.newWorkspace();
        for (String name : new String[] {"a", "b", "m", "n"}) {
            IdeFixture.write(workspace, name + ".txt", name + "\n");
        }
        IdeFixture.cm(workspace, "add", "a.txt", "b.txt", "m.txt");
        IdeFixture.cm(workspace, "checkin", "-c", "first", "a.txt", "b.txt", "m.txt");
        IdeFixture ide = new IdeFixture(workspace);
        // Only the private n.txt is pending before going offline.
        assertEquals("UNVERSIONED n.txt\n", ide.run("changes"));
        ide.run("offline");
        // Offline mode shows as the VCS being disabled in the settings.
        assertFalse(PlasticSettings.getSettings(ide.ide().getProject()).isEnabled());
        return ide;
    }

    private static File dir(IdeFixture ide) {
        return new File(ide.ide().getProject().getBasePath());
    }

    private static String pending(IdeFixture ide) {
        List<String> names = new ArrayList<>();
        for (VcsOperation op : VcsOperationLog.getInstance(ide.ide().getProject()).getPendingOperations()) {
            // Simple class names in log order, joined by spaces; an empty log gives "".
            names.add(op.getClass().getSimpleName());
        }
        return String.join(" ", names);
    }

    private static boolean writable(File file) {
        // findFileByIoFile returns null for a path it cannot find, so the file must exist.
        return LocalFileSystem.getInstance().findFileByIoFile(file).isWritable();
    }

    private static String sorted(String lines) {
        // Sorts the lines and joins them without a trailing newline, so both sides of a comparison
        // go through it.
        return String.join("\n", lines.lines().sorted().toList());
    }

    @Test
    public void changesOfflineComeFromTheFilesTheCacheAndTheLog() throws Exception {
        try (IdeFixture ide = openOffline()) {
            ide.run("action Evbetro.Edit a.txt");
            IdeFixture.write(dir(ide), "a.txt", "a changed\n");
            ide.run("new c.txt");
            ide.run("delete b.txt");
            // Offline, the deleted b.txt does not show as DELETED; the workspace folder shows as
            // MODIFIED instead.
            assertEquals(sorted("ADDED c.txt\nMODIFIED a.txt\nMODIFIED " + dir(ide) + "\nUNVERSIONED n.txt"),
                    sorted(ide.run("changes")));
            Change change = ide.ide().changes().stream()
                    .filter(c -> c.getAfterRevision().getFile().getName().equals("a.txt")).findFirst().get();
            // The before revision of a.txt is served from the cache and holds the checked-in text
            // "a\n".
            assertTrue(change.getBeforeRevision() instanceof PlasticCachingContentRevision);
            assertEquals("a\n", change.getBeforeRevision().getContent());
        }
    }

    @Test
    public void rollbackOfflineRestoresTheCachedContent() throws Exception {
        try (IdeFixture ide = openOffline()) {
            File a = new File(dir(ide), "a.txt");
            ide.run("action Evbetro.Add n.txt");
            ide.run("action Evbetro.Edit a.txt");
            IdeFixture.write(dir(ide), "a.txt", "a changed\n");
            // The rollback restores "a\n" and makes a.txt read-only again, while the added n.txt
            // stays.
            assertEquals("rolled back 1 change(s)\n", ide.run("rollback a.txt"));
            assertEquals("a\n", Files.readString(a.toPath()));
            assertFalse(writable(a));
            assertEquals("ADDED n.txt\n", ide.run("changes"));
            // The rollback keeps the earlier checkout in the log and appends an undo after it.
            assertEquals("AddOperation CheckoutOperation UndoChangesOperation", pending(ide));
            // a checkout of another file keeps the undo of a.txt
            new File(dir(ide), "b.txt").setWritable(false);
            ide.run("edit b.txt");
            IdeFixture.write(dir(ide), "b.txt", "b changed\n");
            assertEquals("AddOperation CheckoutOperation UndoChangesOperation CheckoutOperation", pending(ide));
            // Going online replays the log, which leaves n.txt added and b.txt modified, while
            // a.txt is no longer listed.
            ide.run("online");
            assertEquals(sorted("ADDED n.txt\nMODIFIED b.txt"), sorted(ide.run("changes")));
        }
    }

    @Test
    public void onlineReplaysTheLogInItsOrder() throws Exception {
        try (IdeFixture ide = openOffline()) {
            File a = new File(dir(ide), "a.txt");
            // Made read-only so the assertion below shows that the offline edit makes it writable.
            a.setWritable(false);
            for (String command : new String[] {"action Evbetro.Edit a.txt", "new c.txt", "delete b.txt", "move m.txt m2.txt"}) {
                // Each command prints nothing while offline.
                assertEquals(command, "", ide.run(command));
            }
            // The delete of b.txt is logged as a checkout followed by the delete.
            assertEquals("CheckoutOperation AddOperation CheckoutOperation DeleteOperation MoveRenameOperation", pending(ide));
            assertTrue(writable(a));
            // Nothing has reached cm yet; the operations are only logged.
            assertEquals("", IdeFixture.cm(dir(ide), "getchanges", "--added", "--deleted", "--moved", "--checkout"));
            // Going online replays the log in order, enables the VCS and empties the log.
            assertEquals("", ide.run("online"));
            assertTrue(PlasticSettings.getSettings(ide.ide().getProject()).isEnabled());
            assertEquals("", pending(ide));
            String root = dir(ide).getPath() + "/";
            // After the replay, cm lists a change for each file, with the move as one entry
            // holding both names; the numbers are compared as cm prints them.
            assertEquals(sorted("8 a.txt\n2 b.txt\n1 c.txt\n4 m.txt m2.txt\n128 n.txt"),
                    sorted(IdeFixture.cm(dir(ide), "getchanges").replace("def#_#sep", " ").replace(root, "")));
        }
    }

    @Test
    public void rollbackOfflineGoesOnPastTheChangesItCannotRevert() throws Exception {
        try (IdeFixture ide = openOffline()) {
            ide.run("action Evbetro.Add n.txt");
            ide.run("move m.txt m2.txt");
            ide.run("action Evbetro.Edit a.txt");
            IdeFixture.write(dir(ide), "a.txt", "a changed\n");
            ide.run("changes");
            // n.txt (no before revision), then m2.txt (no cached content), then a.txt
            List<Change> changes = new ArrayList<>(ide.ide().changes());
            // Sorting by name in descending order processes n.txt, then m2.txt, then a.txt, so the
            // one change that can be reverted comes after two that cannot.
            changes.sort(Comparator.comparing((Change c) -> c.getAfterRevision().getFile().getName()).reversed());
            List<VcsException> errors = new ArrayList<>();
            PlasticVcs.getInstance(ide.ide().getProject()).getRollbackEnvironment()
                    .rollbackChanges(changes, errors, RollbackProgressListener.EMPTY);
            // One error each for n.txt and m2.txt, and a.txt is still restored.
            assertEquals(2, errors.size());
            assertEquals(sorted("ADDED n.txt\nMODIFIED m.txt -> m2.txt"), sorted(ide.run("changes")));
            assertEquals("a\n", Files.readString(new File(dir(ide), "a.txt").toPath()));
        }
    }

    @Test
    public void theLogDropsTheEntriesThatLaterOperationsCancel() throws Exception {
        try (IdeFixture ide = openOffline()) {
            // the delete drops both the checkout and the undo of a.txt that follows it
            ide.run("action Evbetro.Edit a.txt");
            ide.run("rollback a.txt");
            ide.run("delete a.txt");
            // The checkout and undo are gone. This pair is the delete's own, matching how the
            // delete of b.txt is logged in onlineReplaysTheLogInItsOrder.
            assertEquals("CheckoutOperation DeleteOperation", pending(ide));
            assertEquals("", ide.run("online"));
            // Back offline with an empty log for the second case.
            ide.run("offline");
            // a move and its move back, then an add and a delete of a new file, leave entries that the replay drops
            for (String command : new String[] {"move m.txt m2.txt", "move m2.txt m.txt", "new c.txt", "delete c.txt"}) {
                assertEquals(command, "", ide.run(command));
            }
            // The four commands leave two entries, and going online must clear both.
            assertEquals("MoveRenameOperation DeleteOperation", pending(ide));
            assertEquals("", ide.run("online"));
            assertEquals("", pending(ide));
        }
    }
}
