/*
 * Builds the update options panel and carries the user's choice out of it. createComponent wires
 * the radio buttons so that only the checked one's field is enabled. The browse buttons open
 * branch or label selectors, which first look up the workspace's repository. apply writes the
 * revert flag to the settings and the branch and label picks to PlasticUpdateConfigurableResult.
 * createComponent must run before isModified, apply or reset, because those read the Swing fields
 * it creates. A pick made under one radio button is kept when another is checked later; it simply
 * stops counting.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.intellij.ui.BranchSelectorDialog;
import com.evbetro.intellij.ui.LabelSelectorDialog;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Update options: undo unchanged checkouts first, and update the workspace as it is or switch it
 * to a branch or a label. A switch changes the whole workspace, so it is offered only when the
 * whole workspace is updated. apply stores the choice in PlasticUpdateConfigurableResult.
 */
class PlasticUpdateConfigurable implements Configurable
{
    /**
     * bUpdateWholeProject decides whether the branch and label switch options can be chosen at
     * all.
     */
    PlasticUpdateConfigurable(Project project, WorkspaceInfo wkInfo, PlasticSettings settings,
                              boolean bUpdateWholeProject)
    {
        mProject = project;
        mWorkspaceInfo = wkInfo;
        mSettings = settings;
        mbUpdateWholeProject = bUpdateWholeProject;
    }

    public String getDisplayName()
    {
        return PlasticVcs.VCSNAME;
    }

    public JComponent createComponent()
    {
        mRevertBox = new JCheckBox(Localization.bind("update.revert.unchanged"));
        JRadioButton updateRadio = new JRadioButton(Localization.bind("update.workspace"), true);
        mBranchRadio = new JRadioButton(Localization.bind("update.switch.branch"));
        mLabelRadio = new JRadioButton(Localization.bind("update.switch.label"));
        mBranchField = new TextFieldWithBrowseButton();
        mLabelField = new TextFieldWithBrowseButton();

        ButtonGroup group = new ButtonGroup();
        group.add(updateRadio);
        group.add(mBranchRadio);
        group.add(mLabelRadio);

        // When only part of the project is updated, both switch buttons are disabled, so the
        // preselected plain update stays the only choice.
        mBranchRadio.setEnabled(mbUpdateWholeProject);
        mLabelRadio.setEnabled(mbUpdateWholeProject);
        updateRadio.addActionListener(e -> setFieldsEnablement());
        mBranchRadio.addActionListener(e -> setFieldsEnablement());
        mLabelRadio.addActionListener(e -> setFieldsEnablement());
        // Called once here so both fields start disabled, matching the preselected plain update
        // radio.
        setFieldsEnablement();

        // Both fields are read-only: a branch or label is set only through its selector dialog.
        mBranchField.setEditable(false);
        mLabelField.setEditable(false);
        mBranchField.addActionListener(e -> selectBranch());
        mLabelField.addActionListener(e -> selectLabel());

        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(mRevertBox);
        panel.add(updateRadio);
        panel.add(mBranchRadio);
        panel.add(mBranchField);
        panel.add(mLabelRadio);
        panel.add(mLabelField);

        // reset runs last because it reads mRevertBox, which must already exist.
        reset();
        return panel;
    }

    public boolean isModified()
    {
        // A branch or label pick under its checked radio counts as a change even though the
        // settings never store it. A revert box differing from the settings counts too.
        return mRevertBox.isSelected() != mSettings.getRevertBeforeUpdate()
                || getSelectedBranchInfo() != null || getSelectedLabelInfo() != null;
    }

    public void apply()
    {
        mSettings.setRevertBeforeUpdate(mRevertBox.isSelected());
        // Whichever of branch and label is not chosen is written as null, so any earlier value in
        // the result singleton is cleared.
        PlasticUpdateConfigurableResult.getInstance().setBranchInfo(getSelectedBranchInfo());
        PlasticUpdateConfigurableResult.getInstance().setLabelInfo(getSelectedLabelInfo());
    }

    public void reset()
    {
        // Only the revert flag is restored. The radio buttons, field texts and picked branch or
        // label are left as they are.
        mRevertBox.setSelected(mSettings.getRevertBeforeUpdate());
    }

    private void setFieldsEnablement()
    {
        mBranchField.setEnabled(mBranchRadio.isSelected());
        mLabelField.setEnabled(mLabelRadio.isSelected());
    }

    // Only the checked radio button's pick counts, so at most one of branch and label is set.
    private BranchInfo getSelectedBranchInfo()
    {
        return mBranchRadio.isSelected() ? mBranchInfo : null;
    }

    private LabelInfo getSelectedLabelInfo()
    {
        return mLabelRadio.isSelected() ? mLabelInfo : null;
    }

    private void selectBranch()
    {
        RepositoryInfo repository = getRepository();
        if (repository == null)
            return;

        BranchSelectorDialog dialog = new BranchSelectorDialog(mProject);
        dialog.setBranches(() -> QueryCommands.GetBranches(repository));
        dialog.setTitle(Localization.bind("branches.on.rep", repository.getName()));
        dialog.show();

        // A cancelled dialog keeps the earlier pick and its field text.
        if (!dialog.isOK())
            return;

        // OK with nothing selected clears the pick and empties the field.
        mBranchInfo = dialog.getSelectedBranchInfo();
        mBranchField.setText(mBranchInfo == null ? "" : mBranchInfo.getName());
    }

    private void selectLabel()
    {
        RepositoryInfo repository = getRepository();
        if (repository == null)
            return;

        LabelSelectorDialog dialog = new LabelSelectorDialog(mProject);
        dialog.setLabels(() -> QueryCommands.GetLabels(repository));
        dialog.setTitle(Localization.bind("labels.on.rep", repository.getName()));
        dialog.show();

        if (!dialog.isOK())
            return;

        mLabelInfo = dialog.getSelectedLabelInfo();
        mLabelField.setText(mLabelInfo == null ? "" : mLabelInfo.getName());
    }

    /**
     * The repository the workspace works on, found by its spec "name@server" among the known
     * repositories. A failure is shown and gives null.
     */
    private RepositoryInfo getRepository()
    {
        try
        {
            // The spec is matched exactly, case included, against each repository's name and
            // server. For "repo@srv:8087" the repository needs the name "repo" and the server
            // "srv:8087".
            String repSpec = new GetWorkspaceWorkingInfoCommand(mWorkspaceInfo).execute().getRepositorySpec();
            for (RepositoryInfo repository : QueryCommands.GetRepositories())
            {
                if (repSpec.equals(repository.getName() + "@" + repository.getServer()))
                    return repository;
            }
            // A spec with no matching repository becomes a PlasticException so that it reaches the
            // same error dialog as a failed command.
            throw new PlasticException(Localization.bind("repository.not.found", repSpec));
        }
        catch (PlasticException ex)
        {
            Messages.showErrorDialog(mProject,
                    Localization.bind("error.encountered", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
            return null;
        }
    }

    private final Project mProject;
    private final WorkspaceInfo mWorkspaceInfo;
    private final PlasticSettings mSettings;
    private final boolean mbUpdateWholeProject;

    private JCheckBox mRevertBox;
    private JRadioButton mBranchRadio;
    private JRadioButton mLabelRadio;
    private TextFieldWithBrowseButton mBranchField;
    private TextFieldWithBrowseButton mLabelField;
    private BranchInfo mBranchInfo;
    private LabelInfo mLabelInfo;
}
