/*
 * Lists local workspaces in a filtered table and lets the user pick one or create one through a
 * dialog prefilled with the repository chosen in the repository step. The list is reloaded each
 * time the panel is shown, via the visibility listener, and again after a workspace is created.
 * Later steps get the choice through a Context supplier that reads the table selection when
 * called.
 */
package com.evbetro.intellij.application.checkout;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.CreateWorkspaceDialog;
import com.evbetro.intellij.ui.FilteredTable;
import com.evbetro.intellij.ui.tablemodels.WorkspaceTableModel;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SelectWorkspaceStep extends CloneStep<SelectWorkspaceStep.Context> {
    private JPanel centerPanel;
    private JButton createWorkspaceButton;
    private FilteredTable workspaceViewer;
    private final Project mProject;
    private final SelectWorkspaceStep.Context mContext;
    /**
     * Read when the create dialog opens, to prefill it with the repository selected at that
     * moment.
     */
    private final SelectRepositoryStep.Context mRepoStepContext;

    public static record Context(
            Supplier<WorkspaceInfo> workspace) {
    }

    SelectWorkspaceStep(Project project, SelectRepositoryStep.Context context) {
        this.mProject = project;
        this.mRepoStepContext = context;

        setupUI();

        workspaceViewer.setTitle(Localization.bind("select.wk.or.create"));

        createWorkspaceButton.addActionListener(e -> createNewWorkspace());

        centerPanel.addComponentListener(createVisibilityListener());

        this.mContext = new Context(
                this::getSelectedWorkspaceInfo
        );
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        // There is no loaded flag here: every call queries again, so the list reflects workspaces
        // added since the last call.
        WorkspaceInfo[] wkInfos = null;
        try {
            wkInfos = QueryCommands.GetLocalWorkspaces();
        } catch (Exception ex) {
            // The error is reported and the table keeps its existing model.
            Messages.showErrorDialog(Localization.bind("error.loading.workspaces", ex.getMessage()), "Plastic SCM");
            return;
        }

        // A null or empty result also leaves the old model in place.
        if (wkInfos == null || wkInfos.length == 0)
            return;

        // Captured before the model is replaced, because the new model holds new objects; the row
        // is found again by workspace name.
        WorkspaceInfo selectedWkInfo = getSelectedWorkspaceInfo();

        workspaceViewer.setTableModel(new WorkspaceTableModel(wkInfos));

        if (selectedWkInfo != null) {
            workspaceViewer.selectObject(selectedWkInfo.getName());
        }
    }

    @Override
    public SelectWorkspaceStep.Context getContext() {
        return mContext;
    }

    /**
     * Null when nothing is selected or the row is not a workspace; used both by the Context
     * supplier and by loadData.
     */
    private WorkspaceInfo getSelectedWorkspaceInfo() {
        Object obj = this.workspaceViewer.getSelectedObject();

        if (!(obj instanceof WorkspaceInfo))
            return null;

        return (WorkspaceInfo) obj;
    }

    private void setRepositoryToCreateWorkspaceDialog(CreateWorkspaceDialog dialog, RepositoryInfo info) {
        // The repository step may have no selection, in which case the dialog opens without a
        // repository.
        if (info == null || dialog == null)
            return;

        dialog.setRepository(info.getName());
    }

    private void createNewWorkspace() {
        CreateWorkspaceDialog dialog = null;
        try {
            // Building the dialog can throw; the message is shown and nothing else happens.
            dialog = new CreateWorkspaceDialog(mProject);
        } catch (Exception ex) {
            Messages.showErrorDialog(ex.getMessage(), "Plastic SCM");
            return;
        }

        setRepositoryToCreateWorkspaceDialog(dialog, mRepoStepContext.repository().get());
        dialog.show();

        if (!dialog.isOK())
            return;

        // After OK the list is reloaded and the new workspace is selected by the name entered in
        // the dialog, replacing the selection that loadData restored.
        loadData();
        workspaceViewer.selectObject(dialog.getWorkspaceName());
    }

    private void setupUI() {
        centerPanel = new JPanel();
        // One row by two columns: the table fills the left cell inside panel3, and the right cell
        // holds panel1 with an empty panel2 at row 0, the create button at row 1 and a growing
        // spacer at row 2 that keeps the button near the top.
        centerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        createWorkspaceButton = new JButton();
        createWorkspaceButton.setText("Create new ...");
        panel1.add(createWorkspaceButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(24, 21), null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        workspaceViewer = new FilteredTable();
        panel3.add(workspaceViewer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
