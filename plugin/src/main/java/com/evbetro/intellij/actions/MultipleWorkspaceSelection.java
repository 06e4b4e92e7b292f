package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;

import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Picks the workspace an action works on when the project may span several.
 */
public class MultipleWorkspaceSelection {

    /**
     * Returns the project's only workspace, or the one the user picks when there are several; null
     * when the user cancels. A project in no workspace is an error.
     */
    public static WorkspaceInfo getValidWorkspace(Project project) throws VcsException {
        List<WorkspaceInfo> workspaces = PlasticManager.getInstance(project).getWorkspacesForProject();
        if (workspaces.isEmpty())
            throw new VcsException(Localization.bind("project.not.in.workspace"));

        if (workspaces.size() == 1)
            return workspaces.get(0);

        String[] names = new String[workspaces.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = workspaces.get(i).getName();

        Object selected = JOptionPane.showInputDialog(null, Localization.bind("select.workspace"),
                Localization.bind("dialog.title.plastic"), JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
        if (selected == null)
            return null;

        return workspaces.get(Arrays.asList(names).indexOf(selected));
    }
}
