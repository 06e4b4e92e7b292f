/*
 * Drives the plug-in's merge-from-branch and merge-from-label actions from start to finish against
 * a repository built on disk, then checks the dialogs they show and the files and pending changes
 * they leave. Each test starts the action on its own thread through start, because the action
 * blocks in modal windows. The test thread finds those windows by title and reads them with onUi
 * and until. It acts on them with later, so opening a further modal window never blocks it. The
 * action's output lands in mActionOutput and is read only after the test joins that thread. Each
 * wait is bounded at thirty seconds, and a timeout fails with the text of the windows then
 * showing.
 */
package com.evbetro.intellij.ui;

import com.evbetro.intellij.IdeFixture;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import org.junit.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Merges from a branch or label of the cm stand-in into the workspace through the plug-in's merge actions and
 * windows, answered from the test thread while the action runs on its own.
 */
public class MergeTest {
    /**
     * Written by the thread that start launches, with the result of the IDE command; tests that
     * expect the action to end without merging assert it is empty after joining that thread.
     */
    private String mActionOutput;

    @Test
    public void branchMergeBringsTheCleanChangeAndResolvesTheDirectoryConflict() throws Exception {
        // Changing h.txt on /main after /main/task removed it yields the deleted-on-source,
        // changed-on-destination directory conflict, while f.txt, changed only on /main/task,
        // stays a clean source change.
        File wk = branchedWorkspace();
        IdeFixture.cm(wk, "checkout", "h.txt");
        IdeFixture.write(wk, "h.txt", "h-main\n");
        IdeFixture.cm(wk, "checkin", "-c=main");
        try (IdeFixture ide = new IdeFixture(wk)) {
            Thread action = start(ide, "action Evbetro.MergeFromBranch");
            pick(window("Branches in repository " + wk.getName()), "/main/task");

            JDialog merge = window("Merge");
            // Directory conflicts sit in the table keyed by a Title column and file changes in one
            // keyed by Path; until keeps polling because the tables fill only after the merge is
            // computed.
            JTable dirs = until(() -> table(merge, "Title", "Deleted on source, changed on destination"));
            assertTrue(cell(table(merge, "Path", "/f.txt"), "Path", "/f.txt", "Type").startsWith("Changed on the source only"));
            // Processing stays disabled while a directory conflict is unresolved.
            assertFalse(button(merge, "Process all merges").isEnabled());

            // A double click (click count 2) on the selected conflict row opens the resolve window
            // modally, so it is sent with later; through onUi the step would wait until that
            // window closed.
            later(() -> {
                dirs.setRowSelectionInterval(0, 0);
                dirs.dispatchEvent(new MouseEvent(dirs, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            });
            JDialog resolve = window("Deleted on source, changed on destination");
            assertTrue(onUi(() -> IdeFixture.text(resolve)).contains("Keep the source change: Deleted /h.txt"));
            later(() -> IdeFixture.click(resolve, "OK"));
            // The ternary turns false into null because until stops only on a non-null answer;
            // both the Resolved status and the enabled button are needed before processing.
            until(() -> "Resolved".equals(cell(dirs, "Title", "Deleted on source, changed on destination", "Status"))
                    && button(merge, "Process all merges").isEnabled() ? true : null);

            later(() -> button(merge, "Process all merges").doClick());
            // Once every change is applied, the file table shows a single Nothing to merge row,
            // which is the sign that the merge finished.
            until(() -> table(merge, "Path", "Nothing to merge"));
            later(() -> IdeFixture.click(merge, "Close"));
            // The bounded join keeps a hung action from holding the test forever; the assertions
            // below then check the result on disk.
            action.join(30000);

            // f.txt now has the line d added on /main/task, and h.txt is gone because the kept
            // source change was its deletion.
            assertEquals("a\nb\nc\nd\n", Files.readString(new File(wk, "f.txt").toPath()));
            assertFalse(new File(wk, "h.txt").exists());
            // Both merged files must show among the workspace's pending changes.
            String changes = ide.run("changes");
            assertTrue(changes, changes.contains("f.txt") && changes.contains("h.txt"));
        }
    }

    @Test
    public void fileConflictShowsContributorsAndDiffAndTakesTheSourceByOption() throws Exception {
        // Changing g.txt on /main as well as on /main/task makes it a file conflict with three
        // contributors: changeset 1 from the initial checkin as ancestor, 2 from /main/task as
        // source and 3 from /main as destination.
        File wk = branchedWorkspace();
        IdeFixture.cm(wk, "checkout", "g.txt");
        IdeFixture.write(wk, "g.txt", "x-main\n");
        IdeFixture.cm(wk, "checkin", "-c=main");
        try (IdeFixture ide = new IdeFixture(wk)) {
            Thread action = start(ide, "action Evbetro.MergeFromBranch");
            pick(window("Branches in repository " + wk.getName()), "/main/task");

            JDialog merge = window("Merge");
            JTable files = until(() -> table(merge, "Path", "/g.txt"));
            // Row 2 of the file table holds the group heading with its count of one, and the
            // context menus below are opened on row 3, the /g.txt row whose diff window is titled
            // by that path.
            assertEquals("Changed on source and destination (1)", onUi(() -> files.getValueAt(2, 0)));

            popupItem(files, 3, "View Merge Contributors");
            JDialog contributors = window("Version Control");
            String text = onUi(() -> IdeFixture.text(contributors));
            assertTrue(text, text.contains("Source changeset: 2") && text.contains("Destination changeset: 3")
                    && text.contains("Ancestor changeset: 1"));
            later(() -> IdeFixture.click(contributors, "OK"));

            // The diff window is titled with the item path and shows both the workspace text
            // x-main and the source text x-task.
            popupItem(files, 3, "Diff Current with Source");
            JDialog diff = window("/g.txt");
            text = onUi(() -> IdeFixture.text(diff));
            assertTrue(text, text.contains("x-main") && text.contains("x-task"));
            later(() -> IdeFixture.click(diff, "OK"));

            // Choosing Keep the source changes in the options makes the conflicting lines of g.txt
            // resolve to the source side instead of being marked.
            later(() -> IdeFixture.click(merge, "Merge options..."));
            JDialog options = window("Merge Options");
            later(() -> {
                IdeFixture.click(options, "Keep the source changes");
                IdeFixture.click(options, "OK");
            });
            // Waits for the options window to close, so the chosen option is stored before
            // processing starts.
            until(() -> options.isShowing() ? null : true);
            later(() -> button(merge, "Process all merges").doClick());
            until(() -> table(merge, "Path", "Nothing to merge"));
            later(() -> IdeFixture.click(merge, "Close"));
            action.join(30000);

            // g.txt takes the source text whole, and f.txt still gets its clean source change.
            assertEquals("x-task\n", Files.readString(new File(wk, "g.txt").toPath()));
            assertEquals("a\nb\nc\nd\n", Files.readString(new File(wk, "f.txt").toPath()));
        }
    }

    @Test
    public void labelAlreadyInTheWorkspaceHasNothingToMerge() throws Exception {
        File wk = branchedWorkspace();
        // Label BL1 marks changeset 1, which the /main workspace already contains, so the merge
        // finds nothing to bring in.
        IdeFixture.cm(wk, "mklabel", "BL1", "--changeset=1");
        try (IdeFixture ide = new IdeFixture(wk)) {
            Thread action = start(ide, "action Evbetro.MergeFromLabel");
            pick(window("Labels in repository " + wk.getName()), "BL1");

            // The merge window still opens, with an empty summary, and closing it ends the action
            // without output.
            JDialog merge = window("Merge");
            until(() -> table(merge, "Path", "Nothing to merge"));
            assertTrue(onUi(() -> IdeFixture.text(merge)).contains("Items to merge: 0"));
            later(() -> IdeFixture.click(merge, "Close"));
            action.join(30000);
            assertEquals("", mActionOutput);
        }
    }

    @Test
    public void branchListSelectsInSortedOrderAndFiltersUntilNoBranchIsLeft() throws Exception {
        File wk = branchedWorkspace();
        try (IdeFixture ide = new IdeFixture(wk)) {
            Thread action = start(ide, "action Evbetro.MergeFromBranch");
            JDialog selector = window("Branches in repository " + wk.getName());
            // The selector lists /main and /main/task; waiting for /main/task ensures that the
            // list has loaded.
            JTable table = until(() -> table(selector, "Name", "/main/task"));
            FilteredTable branches = IdeFixture.find(selector, FilteredTable.class).get(0);
            // Sorting the name column twice reorders the view rows, so reading back the selected
            // view row checks that selectObject finds the right row under sorting.
            assertEquals("/main", onUi(() -> {
                table.getRowSorter().toggleSortOrder(0);
                table.getRowSorter().toggleSortOrder(0);
                branches.selectObject("/main");
                return table.getValueAt(table.getSelectedRow(), 0);
            }));

            JTextField filter = IdeFixture.find(selector, JTextField.class).get(0);
            filter(filter, "/main/task["); // an unfinished pattern leaves the list as it was
            assertEquals(2, (int) onUi(table::getRowCount));
            filter(filter, "nothing"); // no branch left selected: OK ends the merge
            later(() -> IdeFixture.click(selector, "OK"));
            action.join(30000);
            // With no branch selected, the action ends without any output.
            assertEquals("", mActionOutput);
        }
    }

    @Test
    public void failedFirstFindMergeLeavesARowWithNothingToResolve() throws Exception {
        File wk = branchedWorkspace();
        // home is the data folder named by CM_STUB_HOME; away is a sibling path that the folder is
        // moved to while the find-merge runs.
        File home = new File(System.getenv("CM_STUB_HOME")), away = new File(home.getPath() + "-away");
        try (IdeFixture ide = new IdeFixture(wk)) {
            Thread action = start(ide, "action Evbetro.MergeFromBranch");
            JDialog selector = window("Branches in repository " + wk.getName());
            until(() -> table(selector, "Name", "/main/task"));
            // After the rename, a plain file takes the folder's name, so the path exists but
            // cannot be used as a folder.
            assertTrue(home.renameTo(away) && home.createNewFile()); // the server is away for the find-merge
            try {
                pick(selector, "/main/task");
                // The error is found as any showing window that holds a JOptionPane, since the
                // test does not fix its title.
                JDialog error = until(() -> {
                    for (Window window : Window.getWindows())
                        if (window.isShowing() && !IdeFixture.find(window, JOptionPane.class).isEmpty())
                            return (JDialog) window;
                    return null;
                });
                later(() -> IdeFixture.click(error, "OK"));
                until(() -> error.isShowing() ? null : true);
            } finally {
                // The finally restores the folder even when the error window never showed, so
                // later tests find their data; both the delete and the rename must succeed.
                assertTrue(home.delete() && away.renameTo(home));
            }

            JDialog merge = window("Merge");
            // After the failed find-merge, the merge window still opens, with a directory table
            // whose only row reads Nothing to merge.
            JTable dirs = until(() -> table(merge, "Title", "Nothing to merge"));
            later(() -> {
                dirs.setRowSelectionInterval(0, 0);
                // A press with the popup trigger set (the last constructor argument) opens the
                // row's context menu.
                dirs.dispatchEvent(new MouseEvent(dirs, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true));
            });
            AbstractButton resolve = until(() -> showing("Resolve Conflict..."));
            // The placeholder row offers no conflict to resolve, so the menu item is disabled.
            assertFalse(resolve.isEnabled());
            later(() -> {
                // Hides the open context menu, which is the menu item's parent, before closing the
                // merge window.
                resolve.getParent().setVisible(false);
                IdeFixture.click(merge, "Close");
            });
            action.join(30000);
        }
    }

    /**
     * A workspace on /main whose branch /main/task changed f.txt, g.txt and deleted h.txt, all from changeset 1.
     */
    private static File branchedWorkspace() throws Exception {
        File wk = IdeFixture.newWorkspace();
        IdeFixture.write(wk, "f.txt", "a\nb\nc\n");
        IdeFixture.write(wk, "g.txt", "x\n");
        IdeFixture.write(wk, "h.txt", "h\n");
        IdeFixture.cm(wk, "add", "f.txt", "g.txt", "h.txt");
        IdeFixture.cm(wk, "checkin", "-c=init");
        IdeFixture.cm(wk, "mkbranch", "/main/task");
        IdeFixture.cm(wk, "switch", "br:/main/task");
        IdeFixture.cm(wk, "update");
        IdeFixture.cm(wk, "checkout", "f.txt", "g.txt");
        IdeFixture.write(wk, "f.txt", "a\nb\nc\nd\n");
        IdeFixture.write(wk, "g.txt", "x-task\n");
        IdeFixture.cm(wk, "remove", "h.txt");
        IdeFixture.cm(wk, "checkin", "-c=task");
        IdeFixture.cm(wk, "switch", "br:/main");
        IdeFixture.cm(wk, "update");
        return wk;
    }

    /**
     * The command runs on a new thread because the action waits in modal windows that only the
     * test thread can answer; the caller joins the returned thread once the windows are closed.
     */
    private Thread start(IdeFixture ide, String command) {
        Thread thread = new Thread(() -> mActionOutput = ide.run(command));
        thread.start();
        return thread;
    }

    /** Selects the row named so in a selector window once its list has loaded, and presses OK. */
    private static void pick(JDialog selector, String name) throws Exception {
        JTable table = until(() -> table(selector, "Name", name));
        // Selecting every matching row leaves the last match selected; OK is pressed in the same
        // step, after the selection.
        later(() -> {
            for (int row = 0; row < table.getRowCount(); row++)
                if (name.equals(table.getValueAt(row, 0)))
                    table.setRowSelectionInterval(row, row);
            IdeFixture.click(selector, "OK");
        });
    }

    /** Selects a row of a merge tree table and chooses an item of its context menu. */
    private static void popupItem(JTable table, int row, String item) throws Exception {
        later(() -> {
            table.setRowSelectionInterval(row, row);
            // The popup trigger flag makes the table show its context menu for the selected row;
            // the item is then searched for across all showing windows.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true));
        });
        AbstractButton menuItem = until(() -> showing(item));
        // The click is sent with later because the item can open a modal window.
        later(menuItem::doClick);
    }

    /** The showing button or menu item with this text, or null. */
    private static AbstractButton showing(String text) {
        // Every window is searched, so a menu shown in its own popup window is found too; the
        // first showing match wins.
        for (Window window : Window.getWindows())
            for (AbstractButton button : IdeFixture.find(window, AbstractButton.class))
                if (text.equals(button.getText()) && button.isShowing())
                    return button;
        return null;
    }

    /** Types a filter into a list's filter box, as its key listeners hear it. */
    private static void filter(JTextField box, String text) throws Exception {
        onUi(() -> {
            // Setting the text alone does not filter, so each key listener is called directly with
            // a synthetic key release; running this through onUi means the filter has been applied
            // by the time filter returns.
            box.setText(text);
            for (KeyListener listener : box.getKeyListeners())
                listener.keyReleased(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
            return null;
        });
    }

    /** The table of the window with this column that shows this value in it, or null. */
    private static JTable table(JDialog window, String column, String value) {
        // Calling cell with the same column for lookup and output gives non-null whenever some row
        // shows value there, so this returns the first such table.
        for (JTable table : IdeFixture.find(window, JTable.class))
            if (cell(table, column, value, column) != null)
                return table;
        return null;
    }

    /** The value in column out of the row whose column holds value, as text; null when there is none. */
    private static String cell(JTable table, String column, String value, String out) {
        // The lookup column is matched by header name and the first matching row wins;
        // String.valueOf turns a null cell into "null" rather than null. Example: cell(dirs,
        // "Title", "Deleted on source, changed on destination", "Status") finds the conflict row
        // and returns its Status text, such as Resolved.
        for (int row = 0; row < table.getRowCount(); row++)
            for (int c = 0; c < table.getColumnCount(); c++)
                if (table.getColumnName(c).equals(column) && value.equals(String.valueOf(table.getValueAt(row, c))))
                    return String.valueOf(table.getValueAt(row, table.getColumn(out).getModelIndex()));
        return null;
    }

    private static AbstractButton button(JDialog window, String text) {
        for (AbstractButton button : IdeFixture.find(window, AbstractButton.class))
            if (text.equals(button.getText()))
                return button;
        // A missing button throws an Error, which the catch in onUi does not take, so inside until
        // the failure ends the wait at once instead of being retried.
        throw new AssertionError("no button " + text);
    }

    private static JDialog window(String title) throws Exception {
        // Waits up to thirty seconds for a showing dialog with exactly this title and returns the
        // first one found.
        return until(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
                    return (JDialog) window;
            return null;
        });
    }

    /** Waits for a non-null answer of the condition, asked on the Swing thread; fails with the open windows. */
    private static <T> T until(Callable<T> condition) throws Exception {
        // Polls every 50 ms until thirty seconds have passed, about 600 tries; an exception from
        // the condition is not retried but ends the wait.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T answer = onUi(condition);
            if (answer != null)
                return answer;
        }
        // On timeout, the titles and text of all showing windows go into the failure message;
        // windows that are not dialogs get an empty title.
        StringBuilder shown = new StringBuilder();
        for (Window window : Window.getWindows())
            if (window.isShowing())
                shown.append(window instanceof JDialog ? ((JDialog) window).getTitle() : "").append(":\n")
                        .append(onUi(() -> IdeFixture.text(window)));
        throw new AssertionError("timed out; windows:\n" + shown);
    }

    private static <T> T onUi(Callable<T> call) throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] result = new Object[1];
        // invokeAndWait blocks the test thread until the call has run on the Swing thread, and
        // throws an Error if called from that thread; a call that opens a modal window would block
        // here until the window closed, which is why such steps use later.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped so the Runnable can throw them; invokeAndWait
                // then reports any throwable as an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        // The cast is unchecked here, so a wrong type shows up only where the caller uses the
        // result.
        @SuppressWarnings("unchecked") T answer = (T) result[0];
        return answer;
    }

    /** Runs on the Swing thread without waiting, for steps that open a modal window. */
    private static void later(Runnable step) {
        // Steps are queued in order on the Swing thread, so each runs after the ones sent before
        // it; the test sees their effect through until.
        SwingUtilities.invokeLater(step);
    }
}
