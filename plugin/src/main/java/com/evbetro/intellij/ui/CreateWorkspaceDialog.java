/*
 * Builds a three-row form whose repository combo is filled from QueryCommands.GetRepositories
 * before init() lays the window out. Callers can prefill the form with the setters and turn on the
 * project-location check before showing the dialog. On OK, doOKAction first applies that optional
 * check and then runs CreateWorkspaceCommand with the trimmed name and path. The dialog closes
 * only when the command returns without throwing.
 */
package com.evbetro.intellij.ui;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commands.CreateWorkspaceCommand;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name, path and repository of a new workspace and creates it on OK. The repository
 * list is read when the dialog is built, so the constructor fails when it cannot be read.
 */
public class CreateWorkspaceDialog extends DialogWrapper {
    /**
     * Both text fields are 30 columns wide; their text is trimmed only when read, by
     * getWorkspaceName and doOKAction.
     */
    private JTextField mNameField = new JTextField(30);
    private JTextField mPathField = new JTextField(30);
    /**
     * Holds repository names only, in the order GetRepositories returns them; setRepository
     * selects by name.
     */
    private JComboBox<String> mRepositoryComboBox = new JComboBox<String>();

    private Project mProject;
    /**
     * Off by default, so OK accepts any path unless setProjectUnderWorkspaceRestriction(true) is
     * called first.
     */
    private boolean mbProjectUnderWorkspace = false;

    public CreateWorkspaceDialog(Project project) throws PlasticException {
        super(project, false);
        mProject = project;

        // Filled before init(), which calls createCenterPanel, so the panel receives a populated
        // combo.
        for (RepositoryInfo repInfo : QueryCommands.GetRepositories())
            mRepositoryComboBox.addItem(repInfo.getName());

        setTitle(Localization.bind("create.workspace.title"));
        init();
    }

    public String getWorkspaceName() {
        return mNameField.getText().trim();
    }

    public void setWorkspaceName(String name) {
        mNameField.setText(name);
    }

    public void setWorkspacePath(String path) {
        mPathField.setText(path);
    }

    public void setRepository(String repositoryName) {
        mRepositoryComboBox.setSelectedItem(repositoryName);
    }

    /**
     * When set, OK is refused unless the project's base directory is inside the workspace path.
     */
    public void setProjectUnderWorkspaceRestriction(boolean isRestricted) {
        mbProjectUnderWorkspace = isRestricted;
    }

    /**
     * A failed creation shows the error and keeps the dialog open.
     */
    @Override
    protected void doOKAction() {
        String path = mPathField.getText().trim();

        // The check runs before the command, so a rejected path creates nothing; setErrorText
        // shows the message inside the dialog, and returning keeps it open.
        if (mbProjectUnderWorkspace && !isProjectUnder(path)) {
            setErrorText(Localization.bind("project.not.in.workspace"));
            return;
        }

        try {
            new CreateWorkspaceCommand(
                    getWorkspaceName(), path, (String) mRepositoryComboBox.getSelectedItem()).Execute();
        } catch (PlasticException ex) {
            Messages.showErrorDialog(ex.getMessage(), Localization.bind("dialog.title.plastic"));
            return;
        }

        // Reached only when the command returned normally; the superclass call closes the dialog
        // with the OK exit code.
        super.doOKAction();
    }

    private boolean isProjectUnder(String workspacePath) {
        String basePath = mProject.getBasePath();
        // With no base path the check fails, so OK is refused while the restriction is on.
        if (basePath == null)
            return false;

        // Path.startsWith compares whole name elements, not characters: /work/ws matches
        // /work/ws/proj but not /work/ws2/proj.
        return toAbsolute(basePath).startsWith(toAbsolute(workspacePath));
    }

    private static Path toAbsolute(String path) {
        // Relative paths resolve against the process working directory, and normalize removes .
        // and .., so /work/ws/../ws/proj compares as /work/ws/proj; symbolic links are not
        // resolved.
        return Paths.get(path).toAbsolutePath().normalize();
    }

    @Override
    protected JComponent createCenterPanel() {
        // One column with any number of rows and a 5 px vertical gap; labels and fields share this
        // grid, so each label lines up with the field added in the same position.
        JPanel labels = new JPanel(new GridLayout(0, 1, 0, 5));
        labels.add(new JLabel(Localization.bind("create.workspace.name")));
        labels.add(new JLabel(Localization.bind("create.workspace.path")));
        labels.add(new JLabel(Localization.bind("create.workspace.repository")));

        JPanel fields = new JPanel(new GridLayout(0, 1, 0, 5));
        fields.add(mNameField);
        fields.add(mPathField);
        fields.add(mRepositoryComboBox);

        // 10 px horizontal gap; the labels keep their preferred width in WEST, and the fields
        // stretch in CENTER.
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.add(labels, BorderLayout.WEST);
        panel.add(fields, BorderLayout.CENTER);
        return panel;
    }
}
