package com.evbetro.intellij.actions;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.BranchSelectorDialog;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

/**
 * Merges into the workspace from a branch of its repository, picked in the branch list.
 */
public class ActionMergeFromBranch extends ActionMerge {
    @Override
    protected RepositoryObject selectObject(Project project, WorkspaceInfo wkInfo) {
        RepositoryInfo repository = getRepository(project, wkInfo);
        if (repository == null)
            return null;

        BranchSelectorDialog dialog = new BranchSelectorDialog(project);
        dialog.setBranches(() -> QueryCommands.GetBranches(repository));
        dialog.setTitle(Localization.bind("branches.on.rep", repository.getName()));
        dialog.show();

        // Cancel, or OK with no branch selected, ends the merge.
        return dialog.isOK() ? dialog.getSelectedBranchInfo() : null;
    }

    /**
     * The repository the workspace works on, from its spec "name@server". A failure is shown and
     * gives null.
     */
    static RepositoryInfo getRepository(Project project, WorkspaceInfo wkInfo) {
        try {
            String spec = new GetWorkspaceWorkingInfoCommand(wkInfo).execute().getRepositorySpec();
            int at = spec.indexOf('@');
            return new RepositoryInfo(spec.substring(0, at), spec.substring(at + 1), null);
        } catch (PlasticException ex) {
            Messages.showErrorDialog(project, ex.getMessage(), Localization.bind("merge.title"));
            return null;
        }
    }
}
