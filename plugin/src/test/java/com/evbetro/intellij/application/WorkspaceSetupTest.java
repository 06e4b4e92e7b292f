/*
 * Tests workspace creation, Get from VCS and the settings dialog by answering their windows from
 * callbacks registered with IdeFixture.answerNextWindow. Callbacks that click buttons opening
 * further windows also register answers for those windows, through answerMessage or nested
 * answerNextWindow calls. Results are read from lists the callbacks fill, the fixture's output,
 * files on disk and the project's PlasticSettings.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.IdeFixture;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.intellij.ui.tablemodels.RepositoryObjectTableModel;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.junit.Test;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkspaceSetupTest {
    @Test
    public void createWorkspaceBindsTheProjectAndEnablesTheVcs() throws Exception {
        File dir = mappedProject();
        // The repository name is the temporary folder's name plus "r", so each run gets a name of
        // its own.
        String repository = dir.getName() + "r";
        IdeFixture.cm(dir, "mkrepository", repository);
        List<String> shown = new ArrayList<>();
        try (IdeFixture ide = new IdeFixture(dir)) {
            // The folder is mapped but holds no workspace, so opening it reports that first.
            assertTrue(ide.output(), ide.output().contains("The project is not in a workspace."));
            IdeFixture.answerNextWindow(dialog -> {
                IdeFixture.find(dialog, JComboBox.class).get(0).setSelectedItem(repository);
                IdeFixture.click(dialog, "OK");
                // Registered for the message shown after OK; its first line goes into shown.
                answerMessage(shown);
            });
            ide.run("action Evbetro.CreateWorkspace");
            assertEquals("[The workspace is ready. You can start working with version control.]", shown.toString());
            assertEquals("status bar: /main [-]\n", ide.run("status"));
            // Creating the workspace writes its .plastic/plastic.workspace file into the project
            // folder.
            assertTrue(new File(dir, ".plastic/plastic.workspace").isFile());
        }
    }

    @Test
    public void workspaceOutsideTheProjectOrWithATakenNameIsRefused() throws Exception {
        // The name of another existing workspace, used to test the name check.
        String taken = IdeFixture.newWorkspace().getName();
        List<String> shown = new ArrayList<>();
        try (IdeFixture ide = new IdeFixture(mappedProject())) {
            IdeFixture.answerNextWindow(dialog -> {
                List<JTextField> fields = IdeFixture.find(dialog, JTextField.class);
                // The default path is kept so it can be restored after the empty-path attempt.
                String path = fields.get(1).getText();
                fields.get(1).setText("");
                IdeFixture.click(dialog, "OK");
                // With an empty path, OK keeps the dialog open and its text reports the project as
                // not in a workspace; that adds "true" to shown.
                shown.add(IdeFixture.text(dialog).contains("The project is not in a workspace.") + "");
                fields.get(0).setText(taken);
                fields.get(1).setText(path);
                answerMessage(shown);
                // The taken name makes OK show a message, answered by answerMessage above, and
                // leave the dialog open, so Cancel closes it.
                IdeFixture.click(dialog, "OK");
                IdeFixture.click(dialog, "Cancel");
            });
            ide.run("action Evbetro.CreateWorkspace");
            assertEquals("[true, The workspace " + taken + " already exists.]", shown.toString());
            // Both attempts were refused, so the VCS stays disabled.
            assertFalse(PlasticSettings.getSettings(ide.ide().getProject()).isEnabled());
        }
    }

    @Test
    public void getFromVcsMakesAWorkspaceOnTheChosenBranchOrLabel() throws Exception {
        File source = IdeFixture.newWorkspace();
        IdeFixture.write(source, "a.txt", "1\n");
        IdeFixture.cm(source, "add", "a.txt");
        IdeFixture.cm(source, "checkin", "-c=first");
        // v1 labels the first checkin, where a.txt is "1". The branch /main/b1 starts after the
        // second checkin and adds b.txt in a third.
        IdeFixture.cm(source, "mklabel", "v1");
        IdeFixture.write(source, "a.txt", "2\n");
        IdeFixture.cm(source, "checkin", "-c=second");
        IdeFixture.cm(source, "mkbranch", "/main/b1");
        IdeFixture.cm(source, "switch", "br:/main/b1");
        IdeFixture.cm(source, "update");
        IdeFixture.write(source, "b.txt", "2\n");
        IdeFixture.cm(source, "add", "b.txt");
        IdeFixture.cm(source, "checkin", "-c=third");
        // Both new workspaces go into sibling folders of the source.
        File target = new File(source.getParentFile(), "clone");
        File labelled = new File(source.getParentFile(), "labelled");
        try (IdeFixture ide = new IdeFixture(Files.createTempDirectory("proj").toFile())) {
            getFromVcs(source, "branch", "/main/b1", target);
            assertEquals("checked out " + target + "\ncheckout completed\n", ide.run("clone"));
            assertEquals("2\n", Files.readString(new File(target, "b.txt").toPath()));
            getFromVcs(source, "label", "v1", labelled);
            assertEquals("checked out " + labelled + "\ncheckout completed\n", ide.run("clone"));
            assertEquals("1\n", Files.readString(new File(labelled, "a.txt").toPath()));
        }
    }

    @Test
    public void settingsTestTheCmPathConfigureTheClientAndApply() throws Exception {
        File wk = IdeFixture.newWorkspace();
        // The client configuration file is deleted, so its existence after Configure Client...
        // shows that click wrote it.
        File config = new File(IdeFixture.cm(wk, "getconfig", "location").trim());
        config.delete();
        // The path of the first executable named cm on PATH; get() throws if there is none.
        String cm = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).map(bin -> new File(bin, "cm"))
                .filter(File::canExecute).findFirst().get().getPath();
        // A shell script that runs the real cm with CM_STUB_HOME set to a path under the script;
        // the test expects it to fail to reach a server.
        File unusable = IdeFixture.write(wk.getParentFile(), "unusable-cm", "#!/bin/sh\nCM_STUB_HOME=$0/data exec " + cm + " \"$@\"\n");
        unusable.setExecutable(true);
        List<String> shown = new ArrayList<>();
        try (IdeFixture ide = new IdeFixture(wk)) {
            // Each Test click is preceded by answerMessage, so shown gets the first line of three
            // results in order: missing file, unusable script, then the original path.
            IdeFixture.answerNextWindow(dialog -> {
                TextFieldWithBrowseButton path = IdeFixture.find(dialog, TextFieldWithBrowseButton.class).get(0);
                String good = path.getText();
                path.setText(new File(wk, "missing/cm").getPath());
                answerMessage(shown);
                IdeFixture.click(dialog, "Test");
                path.setText(unusable.getPath());
                answerMessage(shown);
                IdeFixture.click(dialog, "Test");
                path.setText(good);
                answerMessage(shown);
                IdeFixture.click(dialog, "Test");
                // Configure Client... shows no message here; its effect is read from whether the
                // configuration file exists again.
                IdeFixture.click(dialog, "Configure Client...");
                shown.add("configured " + config.isFile());
                path.setText(cm);
                // The first check box is cleared before OK applies the full cm path.
                IdeFixture.find(dialog, JCheckBox.class).get(0).setSelected(false);
                IdeFixture.click(dialog, "OK");
            });
            assertEquals("settings applied\n", ide.run("settings"));
            assertTrue(shown.get(0), shown.get(0).startsWith("Cannot run cm: "));
            assertTrue(shown.get(1), shown.get(1).startsWith("Cannot run cm: Cannot connect to the server "));
            assertEquals("[cm runs correctly., configured true]", shown.subList(2, shown.size()).toString());
            assertEquals(cm, PlasticSettings.getSettings(ide.ide().getProject()).getCmExePath());
            // Status prints nothing, so the VCS is still disabled after applying.
            assertEquals("", ide.run("status"));
            // The VCS stays disabled: a new cm path alone is applied without a message.
            IdeFixture.answerNextWindow(dialog -> {
                IdeFixture.find(dialog, TextFieldWithBrowseButton.class).get(0).setText("cm");
                // Registered even though no message is expected, so that any message would be
                // caught and fail the check below.
                answerMessage(shown);
                IdeFixture.click(dialog, "OK");
            });
            assertEquals("settings applied\n", ide.run("settings"));
            // Four entries mean no message came. The dialog shown here takes the still-pending
            // answer, so shown[4] is "no message" only when the settings showed none.
            if (shown.size() == 4) {
                JOptionPane.showMessageDialog(null, "no message"); // for the answer that no message took
            }
            assertEquals("no message", shown.get(4));
            assertEquals("cm", PlasticSettings.getSettings(ide.ide().getProject()).getCmExePath());
        }
    }

    /** A folder that is no workspace, mapped to the VCS in the project's settings (.idea/vcs.xml). */
    private static File mappedProject() throws Exception {
        File dir = Files.createTempDirectory("proj").toFile();
        // Maps $PROJECT_DIR$ to the plugin's VCS, so the project is under version control although
        // cm knows no workspace there.
        IdeFixture.write(dir, ".idea/vcs.xml",
                "<project><component><mapping directory=\"$PROJECT_DIR$\" vcs=\"PlasticSCM\"/></component></project>");
        return dir;
    }

    /** Answers the next Get from VCS: the source's repository, the branch or label named, a new workspace at target. */
    private static void getFromVcs(File source, String kind, String name, File target) {
        IdeFixture.answerNextWindow(dialog -> {
            // The source's repository is the row whose first column equals the source folder's
            // name.
            select(IdeFixture.find(dialog, JTable.class).get(0), source.getName());
            IdeFixture.answerNextWindow(objects -> {
                JTable table = IdeFixture.find(objects, JTable.class).get(0);
                Runnable ok = () -> {
                    select(table, name);
                    IdeFixture.click(objects, "OK");
                };
                // The chooser may show before its table has the repository-object model. Selecting
                // and clicking OK then wait for the "model" property to change and run later on
                // the event thread.
                if (table.getModel() instanceof RepositoryObjectTableModel) {
                    ok.run();
                } else {
                    table.addPropertyChangeListener("model", e -> SwingUtilities.invokeLater(ok));
                }
            });
            // Picks branch or label; the "..." of that kind's field (first for branch, second for
            // label) then opens the chooser answered above.
            IdeFixture.click(dialog, "Get files from the specified " + kind);
            IdeFixture.click(IdeFixture.find(dialog, TextFieldWithBrowseButton.class).get(kind.equals("branch") ? 0 : 1), "...");
            IdeFixture.click(dialog, "Next >");
            IdeFixture.answerNextWindow(create -> {
                List<JTextField> fields = IdeFixture.find(create, JTextField.class);
                // The workspace name is the target folder's name followed by the source's, so
                // "clone" and "w1" give "clonew1".
                fields.get(0).setText(target.getName() + source.getName());
                fields.get(1).setText(target.getPath());
                IdeFixture.click(create, "OK");
            });
            // Create new ... opens the dialog answered just above. The final Next > and OK start
            // the checkout that run("clone") reports.
            IdeFixture.click(dialog, "Create new ...");
            IdeFixture.click(dialog, "Next >");
            IdeFixture.click(dialog, "OK");
        });
    }

    /** Answers the next message window with OK, keeping its first line. */
    private static void answerMessage(List<String> shown) {
        IdeFixture.answerNextWindow(message -> {
            // Only the first line is kept, so multi-line messages compare by their headline.
            shown.add(IdeFixture.text(message).split("\n")[0]);
            IdeFixture.click(message, "OK");
        });
    }

    private static void select(JTable table, String firstColumn) {
        // Each matching row is selected in turn with a one-row interval, so the last match stays
        // selected. With no match, the selection is unchanged.
        for (int i = 0; i < table.getRowCount(); i++) {
            if (firstColumn.equals(table.getValueAt(i, 0))) {
                table.setRowSelectionInterval(i, i);
            }
        }
    }
}
