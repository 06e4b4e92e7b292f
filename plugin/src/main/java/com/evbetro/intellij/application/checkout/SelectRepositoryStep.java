/*
 * Lets the user pick a repository from a filtered table, then either a branch or a label in it,
 * each chosen through a dialog opened from a browse button. The table is filled by loadData when
 * the panel is first shown, through the visibility listener added in the constructor. Changing the
 * repository clears both stored choices, because they belonged to the old repository. Later steps
 * read the current choices through the Context suppliers, so they get the state at the moment they
 * ask.
 */
package com.evbetro.intellij.application.checkout;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.BranchSelectorDialog;
import com.evbetro.intellij.ui.FilteredTable;
import com.evbetro.intellij.ui.LabelSelectorDialog;
import com.evbetro.intellij.ui.tablemodels.RepositoryTableModel;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;

import org.jetbrains.annotations.Nullable;

public class SelectRepositoryStep extends CloneStep<SelectRepositoryStep.Context> {
    private JPanel centerPanel;
    private JRadioButton branchRadioButton;
    private JRadioButton labelRadioButton;
    private TextFieldWithBrowseButton branchTextField;
    private TextFieldWithBrowseButton labelTextField;
    private FilteredTable repositoryViewer;

    /**
     * Suppliers rather than values, so a step built earlier can read the selection as it stands
     * when it asks; each supplier may return null.
     */
    public static record Context(
            Supplier<RepositoryInfo> repository,
            Supplier<BranchInfo> branch,
            Supplier<LabelInfo> label) {
    }

    /**
     * Last branch and label returned by the dialogs; reset to null whenever the repository
     * selection settles on a new row.
     */
    private BranchInfo mBranchInfo = null;
    private LabelInfo mLabelInfo = null;

    private final Context context;

    /**
     * Set only after a non-empty repository list is loaded, so a failed or empty query is retried
     * the next time the panel is shown.
     */
    private boolean isDataLoaded = false;

    SelectRepositoryStep(Project project) {
        setupUI();

        // Makes the two radio buttons mutually exclusive, so exactly one of branch mode or label
        // mode is active.
        ButtonGroup group = new ButtonGroup();
        group.add(branchRadioButton);
        group.add(labelRadioButton);

        // The fields only display names; their values come from the selector dialogs, not from
        // typing.
        branchTextField.setEditable(false);
        labelTextField.setEditable(false);

        repositoryViewer.setTitle(Localization.bind("select.repository.for.co"));
        repositoryViewer.addSelectionListener(this::processNewSelection);

        branchRadioButton.setSelected(true);
        setTextFieldsEnablement();

        branchRadioButton.addActionListener(e -> setTextFieldsEnablement());
        labelRadioButton.addActionListener(e -> setTextFieldsEnablement());

        // The browse button actions open the selector dialogs for whichever repository is selected
        // at that moment.
        branchTextField.addActionListener(e -> setSelectedBranch(project));
        labelTextField.addActionListener(e -> setSelectedLabel(project));

        centerPanel.addComponentListener(createVisibilityListener());

        // Built last, after the widgets exist; the method references read the widgets each time a
        // supplier is called.
        this.context = new Context(
                this::getSelectedRepositoryInfo,
                this::getSelectedBranchInfo,
                this::getSelectedLabelInfo
        );
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        if (isDataLoaded) {
            return;
        }

        // On a query failure the error is shown and repInfos stays null, so the check below
        // returns without marking the data loaded.
        RepositoryInfo[] repInfos = null;
        try {
            repInfos = QueryCommands.GetRepositories();
        } catch (Exception exception) {
            Messages.showErrorDialog(
                    Localization.bind("error.cant.checkout", exception.getMessage()),
                    "Plastic SCM");
        }

        if (repInfos == null || repInfos.length == 0)
            return;

        repositoryViewer.setTableModel(new RepositoryTableModel(repInfos));

        isDataLoaded = true;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Only the field of the selected radio button is usable; the other keeps its text but is
     * disabled.
     */
    private void setTextFieldsEnablement() {
        this.branchTextField.setEnabled(this.branchRadioButton.isSelected());
        this.labelTextField.setEnabled(this.labelRadioButton.isSelected());
    }

    private void setSelectedBranch(Project project) {
        // A repository must be selected first, because the dialog lists the branches of that
        // repository.
        RepositoryInfo selectedRepository = getSelectedRepositoryInfo();
        if (selectedRepository == null) {
            Messages.showInfoMessage(
                    Localization.bind("please.select.rep"),
                    "Plastic SCM");
            return;
        }

        BranchSelectorDialog dialog = new BranchSelectorDialog(project);
        // The query is handed over as a supplier, so the dialog decides when to run it.
        dialog.setBranches(() -> QueryCommands.GetBranches(selectedRepository));
        dialog.setTitle(Localization.bind("branches.on.rep", selectedRepository.getName()));
        dialog.show();

        // Cancel keeps the previous choice; OK with no branch selected sets the field to an empty
        // string.
        if (!dialog.isOK())
            return;

        this.mBranchInfo = dialog.getSelectedBranchInfo();
        this.branchTextField.setText(mBranchInfo == null ? "" : mBranchInfo.getName());
    }

    private void setSelectedLabel(Project project) {
        // Same flow as setSelectedBranch, but listing the labels of the selected repository.
        RepositoryInfo selectedRepository = getSelectedRepositoryInfo();
        if (selectedRepository == null) {
            Messages.showInfoMessage(
                    Localization.bind("please.select.rep"),
                    "Plastic SCM");
            return;
        }

        LabelSelectorDialog dialog = new LabelSelectorDialog(project);
        dialog.setLabels(() -> QueryCommands.GetLabels(selectedRepository));
        dialog.setTitle(Localization.bind("labels.on.rep", selectedRepository.getName()));
        dialog.show();

        if (!dialog.isOK())
            return;

        this.mLabelInfo = dialog.getSelectedLabelInfo();
        this.labelTextField.setText(mLabelInfo == null ? "" : mLabelInfo.getName());
    }

    @Nullable
    private RepositoryInfo getSelectedRepositoryInfo() {
        Object obj = this.repositoryViewer.getSelectedObject();

        // Null when nothing is selected or the selected row is not a repository.
        if (!(obj instanceof RepositoryInfo))
            return null;

        return (RepositoryInfo) obj;
    }

    @Nullable
    private BranchInfo getSelectedBranchInfo() {
        // Returns the stored branch only in branch mode, so a label-mode checkout reports no
        // branch even if one was picked earlier.
        return branchRadioButton.isSelected() ? mBranchInfo : null;
    }

    @Nullable
    private LabelInfo getSelectedLabelInfo() {
        return labelRadioButton.isSelected() ? mLabelInfo : null;
    }

    private void processNewSelection(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still changing, so the choices are
        // cleared once it settles.
        if (e.getValueIsAdjusting())
            return;

        // The stored branch and label belong to the previous repository, so both are dropped along
        // with their displayed names.
        this.branchTextField.setText("");
        this.mBranchInfo = null;

        this.labelTextField.setText("");
        this.mLabelInfo = null;
    }

    private void setupUI() {
        centerPanel = new JPanel();
        // Six rows by two columns: table at row 0, radio buttons at rows 1 and 3 spanning both
        // columns, their fields in column 1 at rows 2 and 4, and a vertical spacer at row 5 taking
        // the extra height.
        centerPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        branchRadioButton = new JRadioButton();
        branchRadioButton.setSelected(true);
        branchRadioButton.setText("Get files from the specified branch");
        centerPanel.add(branchRadioButton, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        branchTextField = new TextFieldWithBrowseButton();
        centerPanel.add(branchTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        labelRadioButton = new JRadioButton();
        labelRadioButton.setText("Get files from the specified label");
        centerPanel.add(labelRadioButton, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        labelTextField = new TextFieldWithBrowseButton();
        centerPanel.add(labelTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        repositoryViewer = new FilteredTable();
        centerPanel.add(repositoryViewer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(branchRadioButton);
        buttonGroup.add(labelRadioButton);
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
