/*
 * Shows a read-only summary of the checkout choices: repository, branch, label, workspace and its
 * client path. It holds the Context objects of the repository and workspace steps and, through the
 * visibility listener, calls their suppliers each time the panel is shown, so the labels reflect
 * the latest choices. It passes no context of its own to anything else.
 */
package com.evbetro.intellij.application.checkout;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SummaryStep extends CloneStep<SummaryStep.Context> {
    private JPanel centerPanel;
    private JLabel repositoryNameLabel;
    private JLabel workspaceNameLabel;
    private JLabel workspacePathLabel;
    private JLabel branchNameLabel;
    private JLabel labelNameLabel;
    private JLabel repositoryTitleLabel;
    private JLabel branchTitleLabel;
    private JLabel labelTitleLabel;
    private JLabel workspaceTitleLabel;
    private JLabel pathTitleLabel;
    /**
     * Live views of the earlier steps' selections; the suppliers are called at display time, not
     * when this step is built.
     */
    private final SelectRepositoryStep.Context mRepoStepContext;
    private final SelectWorkspaceStep.Context mWorkspaceStepContext;


    /**
     * Empty, because this step passes nothing on; getContext returns null rather than an instance.
     */
    public static record Context() {
    }

    /**
     * Takes the earlier steps' contexts, so those steps must be created before this one.
     */
    SummaryStep(
            SelectRepositoryStep.Context repoStepContext,
            SelectWorkspaceStep.Context workspaceStepContext) {
        this.mRepoStepContext = repoStepContext;
        this.mWorkspaceStepContext = workspaceStepContext;

        // The labels exist only after setupUI, so the icons are set afterwards.
        setupUI();

        // Icons go on the title labels in column 1, not on the value labels beside them.
        this.repositoryTitleLabel.setIcon(IconFactory.RepositoryIcon);
        this.branchTitleLabel.setIcon(IconFactory.BranchIcon);
        this.labelTitleLabel.setIcon(IconFactory.LabelIcon);
        this.workspaceTitleLabel.setIcon(IconFactory.WorkspaceIcon);
        this.pathTitleLabel.setIcon(IconFactory.FolderIcon);

        // Registered after the labels are set up, so the first show fills them from the earlier
        // steps.
        centerPanel.addComponentListener(createVisibilityListener());
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        // A missing repository or workspace shows an empty string, while a missing branch or label
        // shows a dash.
        RepositoryInfo repInfo = mRepoStepContext.repository().get();
        this.repositoryNameLabel.setText(repInfo != null ? repInfo.getName() : "");

        // The repository step returns null for whichever of branch or label is not the selected
        // mode, so at least one of these rows shows a dash; for example, in label mode with label
        // L chosen, Branch shows - and Label shows L.
        BranchInfo brInfo = mRepoStepContext.branch().get();
        this.branchNameLabel.setText(brInfo != null ? brInfo.getName() : "-");

        LabelInfo lbInfo = mRepoStepContext.label().get();
        this.labelNameLabel.setText(lbInfo != null ? lbInfo.getName() : "-");

        // Name and client path come from the same workspace; with none selected both lines are
        // blank.
        WorkspaceInfo wkInfo = mWorkspaceStepContext.workspace().get();
        this.workspaceNameLabel.setText(wkInfo != null ? wkInfo.getName() : "");
        this.workspacePathLabel.setText(wkInfo != null ? wkInfo.getClientPath() : "");
    }

    @Override
    public SummaryStep.Context getContext() {
        return null;
    }

    private void setupUI() {
        centerPanel = new JPanel();
        // Eight rows by four columns with 10-pixel insets: row 0 holds the heading across all
        // columns, row 1 blank labels for spacing, rows 2 to 6 a title in column 1 and its value
        // in column 2 for repository, branch, label, workspace and path, and row 7 an empty panel
        // that takes the remaining space.
        centerPanel.setLayout(new GridLayoutManager(8, 4, new Insets(10, 10, 10, 10), -1, -1, false, false));
        workspaceTitleLabel = new JLabel();
        workspaceTitleLabel.setText("Workspace:");
        centerPanel.add(workspaceTitleLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        pathTitleLabel = new JLabel();
        pathTitleLabel.setText("Checkout to path:");
        centerPanel.add(pathTitleLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        repositoryNameLabel = new JLabel();
        // The value labels start with placeholder text that loadData replaces when the panel is
        // first shown.
        repositoryNameLabel.setText("Label");
        centerPanel.add(repositoryNameLabel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        workspaceNameLabel = new JLabel();
        workspaceNameLabel.setText("Label");
        centerPanel.add(workspaceNameLabel, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        workspacePathLabel = new JLabel();
        workspacePathLabel.setText("Label");
        centerPanel.add(workspacePathLabel, new GridConstraints(6, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        branchTitleLabel = new JLabel();
        branchTitleLabel.setText("Branch:");
        centerPanel.add(branchTitleLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        branchNameLabel = new JLabel();
        branchNameLabel.setText("Label");
        centerPanel.add(branchNameLabel, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        labelTitleLabel = new JLabel();
        labelTitleLabel.setText("Label:");
        centerPanel.add(labelTitleLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        labelNameLabel = new JLabel();
        labelNameLabel.setText("Label");
        centerPanel.add(labelNameLabel, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("You have selected checkout from Plastic SCM with the following options:");
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        repositoryTitleLabel = new JLabel();
        repositoryTitleLabel.setText("Repository:");
        centerPanel.add(repositoryTitleLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel1, new GridConstraints(7, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label2 = new JLabel();
        // A single space gives this label a height, so row 1 acts as a gap under the heading.
        label2.setText(" ");
        centerPanel.add(label2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText(" ");
        centerPanel.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

}
