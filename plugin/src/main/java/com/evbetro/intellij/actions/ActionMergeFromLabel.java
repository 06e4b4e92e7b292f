package com.evbetro.intellij.actions;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.LabelSelectorDialog;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;

/**
 * Merges into the workspace from a label of its repository, picked in the label list.
 */
public class ActionMergeFromLabel extends ActionMerge {
    @Override
    protected RepositoryObject selectObject(Project project, WorkspaceInfo wkInfo) {
        RepositoryInfo repository = ActionMergeFromBranch.getRepository(project, wkInfo);
        if (repository == null)
            return null;

        LabelSelectorDialog dialog = new LabelSelectorDialog(project);
        dialog.setLabels(() -> QueryCommands.GetLabels(repository));
        dialog.setTitle(Localization.bind("labels.on.rep", repository.getName()));
        dialog.show();

        // Cancel, or OK with no label selected, ends the merge.
        return dialog.isOK() ? dialog.getSelectedLabelInfo() : null;
    }
}
