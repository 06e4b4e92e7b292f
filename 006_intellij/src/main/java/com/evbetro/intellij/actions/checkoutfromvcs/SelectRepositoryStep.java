/*
 * First checkout wizard step. The user picks a repository from a filterable table, plus either a
 * branch or a label, each chosen through a selector dialog that loads asynchronously from the
 * selected repository. The repository list is queried once, at construction. Picking another
 * repository clears any branch and label already chosen, because those belong to the previous
 * repository. The radio buttons decide which text field is enabled, and that enablement drives
 * both validation and whether the branch or the label is returned. On commit the choices are
 * stored in the shared CheckoutFromVcsConfiguration for the later steps and for the checkout
 * provider.
 */
package com.evbetro.intellij.actions.checkoutfromvcs;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.AsyncTableLoader;
import com.evbetro.intellij.ui.BranchSelectorDialog;
import com.evbetro.intellij.ui.FilteredTable;
import com.evbetro.intellij.ui.LabelSelectorDialog;
import com.evbetro.intellij.ui.tablemodels.RepositoryTableModel;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class SelectRepositoryStep extends DialogWrapper implements Step {
    private JPanel centerPanel;
    private JRadioButton branchRadioButton;
    private JRadioButton labelRadioButton;
    private TextFieldWithBrowseButton branchTextField;
    private TextFieldWithBrowseButton labelTextField;
    private FilteredTable repositoryViewer;

    /**
     * Branch picked in the selector dialog. It is kept while the label radio is selected, but it
     * is returned only while the branch radio is selected.
     */
    private BranchInfo mBranchInfo = null;
    private LabelInfo mLabelInfo = null;

    /**
     * Throws PlasticException when the repository query fails; the checkout provider turns that
     * into an error dialog.
     */
    SelectRepositoryStep(final Project project) throws PlasticException {
        super(project, true);

        // setupUI must run first because every field used below is created there.
        setupUI();

        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(branchRadioButton);
        radioButtonGroup.add(labelRadioButton);
        // init is called once the components exist, because DialogWrapper builds its content from
        // createCenterPanel.
        super.init();

        loadRepositories();

        // The fields are read-only. Their text changes only through the browse buttons' selector
        // dialogs and the repository selection listener, so it tracks mBranchInfo and mLabelInfo.
        branchTextField.setEditable(false);
        labelTextField.setEditable(false);

        repositoryViewer.setTitle(Localization.bind("select.repository.for.co"));
        repositoryViewer.addSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped, so the fields are cleared once
                // per final selection.
                if (e.getValueIsAdjusting())
                    return;

                branchTextField.setText("");
                mBranchInfo = null;
                labelTextField.setText("");
                mLabelInfo = null;
            }
        });

        // Branch mode is the default; setTextFieldsEnablement then enables only the branch field.
        branchRadioButton.setSelected(true);

        setTextFieldsEnablement();

        branchRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setTextFieldsEnablement();
            }
        });

        labelRadioButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setTextFieldsEnablement();
            }
        });

        // The browse button requires a selected repository, then loads that repository's branches
        // into the dialog. Cancelling keeps the previous branch, while OK with no selection clears
        // it.
        branchTextField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final RepositoryInfo selectedRepository = getSelectedRepositoryInfo();

                if (selectedRepository == null) {
                    Messages.showInfoMessage(
                            Localization.bind("please.select.rep"),
                            "Plastic SCM");
                    return;
                }

                final BranchSelectorDialog branchSelector = new BranchSelectorDialog(project);

                branchSelector.setBranches(new AsyncTableLoader.Calculator<BranchInfo>() {

                    public BranchInfo[] getObjects() throws PlasticException {
                        return QueryCommands.GetBranches(selectedRepository);
                    }
                });

                branchSelector.setTitle(Localization.bind("branches.on.rep",
                        selectedRepository.getName()));

                branchSelector.show();

                if (!branchSelector.isOK())
                    return;

                mBranchInfo = branchSelector.getSelectedBranchInfo();
                branchTextField.setText(mBranchInfo == null ? "" : mBranchInfo.getName());
            }
        });

                // Same flow as the branch field, but it queries labels and fills mLabelInfo.
                labelTextField.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        final RepositoryInfo selectedRepository = getSelectedRepositoryInfo();

                        if (selectedRepository == null) {
                            Messages.showInfoMessage(
                                    Localization.bind("please.select.rep"),
                                    "Plastic SCM");
                            return;
                        }

                        final LabelSelectorDialog labelSelector =
                                new LabelSelectorDialog(project);

                        labelSelector.setLabels(new AsyncTableLoader.Calculator<LabelInfo>() {

                            public LabelInfo[] getObjects() throws PlasticException {
                                return QueryCommands.GetLabels(selectedRepository);
                            }
                        });

                        labelSelector.setTitle(Localization.bind("labels.on.rep",
                                selectedRepository.getName()));

                        labelSelector.show();

                        if (!labelSelector.isOK())
                            return;

                        mLabelInfo = labelSelector.getSelectedLabelInfo();
                        labelTextField.setText(mLabelInfo == null ? "" : mLabelInfo.getName());
                    }
                });
            }

    public JComponent getComponent() {
        return centerPanel;
    }

    public JComponent createCenterPanel() {
        return centerPanel;
    }

    public Icon getIcon() {
        return null;
    }

    public void _init() {
    }

    /**
     * Validation runs first, so its messages come before the Finish message. Pressing Finish on
     * this step is refused every time, because a workspace still has to be chosen on the next
     * screen.
     */
    public void _commit(boolean finishChosen) throws CommitStepException {
        validateFields();

        if (finishChosen)
            throw new CommitStepException("Please, go to the next screen to select a workspace.");

        // At most one of branch and label is non-null, decided by the selected radio button.
        CheckoutFromVcsConfiguration.getInstance().setRepositoryInfo(getSelectedRepositoryInfo());
        CheckoutFromVcsConfiguration.getInstance().setBranchInfo(getSelectedBranchInfo());
        CheckoutFromVcsConfiguration.getInstance().setLabelInfo(getSelectedLabelInfo());
    }

    /**
     * Returns null when no row is selected or when the row object is not a RepositoryInfo.
     */
    private RepositoryInfo getSelectedRepositoryInfo() {
        Object obj = repositoryViewer.getSelectedObject();

        if (!(obj instanceof RepositoryInfo))
            return null;

        return (RepositoryInfo) obj;
    }

    private BranchInfo getSelectedBranchInfo() {
        return branchRadioButton.isSelected() ? mBranchInfo : null;
    }

    private LabelInfo getSelectedLabelInfo() {
        return labelRadioButton.isSelected() ? mLabelInfo : null;
    }

    /**
     * Checks run in order: repository, then branch, then label. Only the enabled field is checked,
     * so an empty label field is ignored in branch mode.
     */
    private void validateFields() throws CommitStepException {
        if (getSelectedRepositoryInfo() == null)
            throw new CommitStepException(Localization.bind("please.select.rep"));

        if (branchTextField.isEnabled() && branchTextField.getText().compareTo("") == 0)
            throw new CommitStepException(Localization.bind("select.branch.to.co"));

        if (labelTextField.isEnabled() && labelTextField.getText().compareTo("") == 0)
            throw new CommitStepException(Localization.bind("select.label.to.co"));
    }

    /**
     * A null or empty result leaves the table without a model rather than giving it an empty one.
     */
    private void loadRepositories() throws PlasticException {
        RepositoryInfo[] repInfos = QueryCommands.GetRepositories();

        if (repInfos == null)
            return;

        if (repInfos.length == 0)
            return;

        TableModel repositoriesTableModel = new RepositoryTableModel(repInfos);
        repositoryViewer.setTableModel(repositoriesTableModel);
    }

    /**
     * Called at start and on each radio click, so only the field that matches the selected radio
     * button accepts input.
     */
    private void setTextFieldsEnablement() {
        branchTextField.setEnabled(branchRadioButton.isSelected());
        labelTextField.setEnabled(labelRadioButton.isSelected());
    }

    /**
     * Builds a six-row, two-column grid by hand. The table is in row 0, the branch radio and field
     * in rows 1 and 2, and the label radio and field in rows 3 and 4. A vertical spacer in row 5
     * takes up extra height. The radios span both columns, while the fields sit in column 1.
     */
    private void setupUI() {
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        branchRadioButton = new JRadioButton();
        branchRadioButton.setSelected(true);
        branchRadioButton.setText("Get files from the specified branch");
        centerPanel.add(branchRadioButton, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        branchTextField = new TextFieldWithBrowseButton();
        centerPanel.add(branchTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        labelRadioButton = new JRadioButton();
        labelRadioButton.setText("Get files from the specified label");
        centerPanel.add(labelRadioButton, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        labelTextField = new TextFieldWithBrowseButton();
        centerPanel.add(labelTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        repositoryViewer = new FilteredTable();
        centerPanel.add(repositoryViewer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final ButtonGroup buttonGroup1;
        buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(branchRadioButton);
        buttonGroup1.add(labelRadioButton);
    }

    /**
     * Returns the same panel as getComponent and createCenterPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
