/*
 * Tests the update command against workspaces built with cm. It covers a checkin made from a
 * second workspace on the same repository, a switch to a label chosen through nested dialogs, the
 * undoing of unchanged checkouts, and the options panel for a path that no longer exists. Dialogs
 * are answered by callbacks registered with IdeFixture.answerNextWindow before run("update") opens
 * them, and the output lists each updated file with its kind.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.ui.tablemodels.LabelTableModel;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.vcsUtil.VcsUtil;
import org.junit.Test;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class UpdateTest {
    @Test
    public void changeCheckedInFromSecondWorkspaceReachesTheFirst() throws Exception {
        File wk = workspaceWith("a.txt", "b.txt");
        File wk2 = new File(wk.getParentFile(), "second");
        // Creates a second workspace on the first one's repository, in the sibling folder "second"
        // and named "2" plus the first one's name, then fills it with update.
        IdeFixture.cm(wk.getParentFile(), "mkworkspace", "2" + wk.getName(), wk2.getPath(), "--repository=" + wk.getName());
        IdeFixture.cm(wk2, "update");
        IdeFixture.write(wk2, "a.txt", "2\n");
        IdeFixture.write(wk2, "c.txt", "c\n");
        IdeFixture.cm(wk2, "add", "c.txt");
        IdeFixture.cm(wk2, "remove", "b.txt");
        IdeFixture.cm(wk2, "checkin", "-c=second");
        try (IdeFixture ide = new IdeFixture(wk)) {
            // The update opens one window, confirmed with OK.
            IdeFixture.answerNextWindow(window -> IdeFixture.click(window, "OK"));
            assertEquals("UPDATED a.txt\nCREATED c.txt\nREMOVED_FROM_REPOSITORY b.txt\n", ide.run("update"));
            assertEquals("2\n", Files.readString(new File(wk, "a.txt").toPath()));
        }
    }

    @Test
    public void switchingToALabelBringsItsContent() throws Exception {
        File wk = workspaceWith("a.txt");
        IdeFixture.cm(wk, "mklabel", "BL1");
        IdeFixture.write(wk, "a.txt", "2\n");
        IdeFixture.cm(wk, "checkin", "-c=second");
        try (IdeFixture ide = new IdeFixture(wk)) {
            // Each callback registers the answer for the window it opens next: first the update
            // options, then the label chooser that the second browse button's "..." opens.
            IdeFixture.answerNextWindow(update -> {
                IdeFixture.click(update, "Switch the workspace to a label");
                IdeFixture.answerNextWindow(labels -> {
                    JTable table = IdeFixture.find(labels, JTable.class).get(0);
                    Runnable ok = () -> IdeFixture.click(labels, "OK");
                    // The label table may still hold another model when the chooser shows. In that
                    // case OK is clicked later, through invokeLater, once the "model" property
                    // changes.
                    if (table.getModel() instanceof LabelTableModel) {
                        ok.run();
                    } else {
                        table.addPropertyChangeListener("model", e -> SwingUtilities.invokeLater(ok));
                    }
                });
                IdeFixture.click(IdeFixture.find(update, TextFieldWithBrowseButton.class).get(1), "...");
                IdeFixture.click(update, "OK");
            });
            assertEquals("UPDATED a.txt\n", ide.run("update"));
            // a.txt goes back to "1", the content that BL1 labelled before the second checkin.
            assertEquals("1\n", Files.readString(new File(wk, "a.txt").toPath()));
            // The status bar shows no branch and the label in brackets.
            assertEquals("status bar: - [BL1]\n", ide.run("status"));
        }
    }

    @Test
    public void unchangedCheckoutsAreUndoneBeforeTheUpdate() throws Exception {
        File wk = workspaceWith("a.txt", "b.txt");
        // Both files are checked out but only b.txt changes, so the update lists nothing and only
        // b.txt remains changed afterwards.
        IdeFixture.cm(wk, "checkout", "a.txt", "b.txt");
        IdeFixture.write(wk, "b.txt", "2\n");
        try (IdeFixture ide = new IdeFixture(wk)) {
            IdeFixture.answerNextWindow(window -> IdeFixture.click(window, "OK"));
            assertEquals("", ide.run("update"));
            assertEquals("MODIFIED b.txt\n", ide.run("changes"));
        }
    }

    @Test
    public void updateOptionsOpenForAPathWithNoFile() throws Exception {
        File wk = workspaceWith("a.txt");
        try (IdeFixture ide = new IdeFixture(wk)) {
            UpdateEnvironment update = PlasticVcs.getInstance(ide.ide().getProject()).getUpdateEnvironment();
            // gone.txt does not exist on disk, yet an options panel must still be built for its
            // path.
            assertNotNull(update.createConfigurable(List.of(VcsUtil.getFilePath(new File(wk, "gone.txt")))));
        }
    }

    /** A new workspace with these files checked in, each holding "1". */
    private static File workspaceWith(String... names) throws Exception {
        File wk = IdeFixture.newWorkspace();
        for (String name : names) {
            IdeFixture.write(wk, name, "1\n");
            IdeFixture.cm(wk, "add", name);
        }
        IdeFixture.cm(wk, "checkin", "-c=first");
        return wk;
    }
}
