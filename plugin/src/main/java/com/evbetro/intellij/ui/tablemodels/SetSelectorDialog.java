/*
 * Shows a workspace's selector text in an IntelliJ dialog for viewing or editing. The constructor
 * builds the layout, loads the current selector through GetWorkspaceSelectorCommand and checks the
 * update option. On OK, an editable dialog writes the text back with SetWorkspaceSelectorCommand
 * and, if the option is checked, runs UpdateCommand on the workspace's client path. Callers switch
 * to read-only mode with setEditable(false), which makes OK simply close the dialog.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.plastic.commands.GetWorkspaceSelectorCommand;
import com.evbetro.plastic.commands.SetWorkspaceSelectorCommand;
import com.evbetro.plastic.commands.UpdateCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SetSelectorDialog extends DialogWrapper
{

    private JTextArea textArea;
    private JCheckBox updateWorkspaceCheckBox;
    private JPanel centerPanel;

    private WorkspaceInfo mWorkspaceInfo;

    public SetSelectorDialog(Project project, WorkspaceInfo info) throws PlasticException
    {
        super(project, false);
        // The layout must exist before init, because DialogWrapper's init asks createCenterPanel
        // for centerPanel, which would otherwise still be null.
        $$$setupUI$$$();

        super.init();

        assert (info != null);
        // The workspace is stored before loadSelector runs, because the selector command is built
        // from it; the assert checks for null only when assertions are enabled.
        mWorkspaceInfo = info;

        setTitle("Editor selector");

        // A failure here closes the built dialog and leaves the constructor as PlasticException, so
        // no dialog is returned.
        try
        {
            loadSelector();
        }
        catch (PlasticException ex)
        {
            close(CANCEL_EXIT_CODE);
            throw ex;
        }

        // The option starts unchecked in the layout and is turned on only once the selector has
        // loaded.
        updateWorkspaceCheckBox.setSelected(true);
    }

    private void loadSelector() throws PlasticException
    {
        GetWorkspaceSelectorCommand cmd = new GetWorkspaceSelectorCommand(mWorkspaceInfo);

        // The command's output replaces whatever the text area held.
        textArea.setText(cmd.execute());
    }

    public void setEditable(boolean isEditable)
    {
        textArea.setEditable(isEditable);
        updateWorkspaceCheckBox.setEnabled(isEditable);

        // Clearing the disabled box means a read-only dialog never shows an update as chosen.
        if (!isEditable)
            updateWorkspaceCheckBox.setSelected(false);
    }

    /**
     * Writes the selector only when the text is editable, then updates the workspace when the
     * update option is checked; if a command fails the error is shown and the dialog stays open
     * with the edited text.
     */
    public void doOKAction()
    {
        if (!textArea.isEditable())
        {
            // if is not editable just close the dialog
            super.doOKAction();
            return;
        }

        // The command takes the text as it stands when OK is pressed.
        SetWorkspaceSelectorCommand cmd = new SetWorkspaceSelectorCommand(mWorkspaceInfo, textArea.getText());

        try
        {
            // If this step fails, the update is skipped, so the workspace is updated only after
            // the new selector has been set.
            cmd.execute();

            if (updateWorkspaceCheckBox.isSelected())
                new UpdateCommand(new File[] { new File(mWorkspaceInfo.getClientPath()) }, null).execute();
        }
        catch (PlasticException ex)
        {
            Messages.showErrorDialog("Error setting selector: " + ex.getMessage(), "Plastic SCM");
            return;
        }

        super.doOKAction();
    }

    /**
     * Returns the panel built by $$$setupUI$$$, so it works only after that method has run.
     */
    protected JComponent createCenterPanel()
    {
        return centerPanel;
    }

    /**
     * Builds the dialog layout.
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        centerPanel = panel1;
        // The grid has three rows in one column: the caption, the scrollable text area, which
        // grows with the dialog, and a row holding the update checkbox.
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Change your workspace rules:");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JTextArea _textArea = new JTextArea();
        textArea = _textArea;
        scrollPane1.setViewportView(_textArea);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JCheckBox _updateWorkspaceCheckBox = new JCheckBox();
        updateWorkspaceCheckBox = _updateWorkspaceCheckBox;
        _updateWorkspaceCheckBox.setSelected(false);
        _updateWorkspaceCheckBox.setText("Update workspace after change selector");
        panel2.add(_updateWorkspaceCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        // The growing spacer in the second column keeps the checkbox at the left edge.
        panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Gives the same panel that createCenterPanel returns.
        return centerPanel;
    }
}
