/*
 * Creates a workspace for a project that has Plastic-bound modules but no workspace yet, using a
 * dialog prefilled from the project.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.CreateWorkspaceDialog;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;

public class ActionCreateWorkspace extends ActionBase {
    private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");

    public void update(AnActionEvent event) {
        super.update(event);
        Project project = event.getData(CommonDataKeys.PROJECT);
        if (project == null) {
            event.getPresentation().setEnabled(false);
            return;
        }

        // Visible only when modules are bound to Plastic, and enabled only while the project has
        // no workspace, so a second workspace cannot be created from here.
        event.getPresentation().setVisible(PlasticVcs.getInstance(project).hasBindedModules());
        event.getPresentation().setEnabled(PlasticManager.getInstance(project).getWorkspacesForProject().isEmpty());
    }


    public void actionPerformed(AnActionEvent event) {
        Project project = event.getData(PlatformDataKeys.PROJECT);
        if (project == null) {
            return;
        }
        try {
            CreateWorkspaceDialog dialog = new CreateWorkspaceDialog(project);
            dialog.setWorkspaceName(project.getName());
            // The default project gets no prefilled path.
            if (!project.isDefault())
                dialog.setWorkspacePath(project.getBasePath());
            dialog.setProjectUnderWorkspaceRestriction(true);
            dialog.show();
            // Cancelling the dialog ends the action without touching the VCS state.
            if (!dialog.isOK())
                return;

            // Workspaces are reloaded before enabling the VCS so that the new one is known; the
            // success message appears only if enabling actually took effect.
            PlasticVcs.getInstance(project).reloadWorkspaces();
            PlasticVcs.getInstance(project).setEnabled(true);
            if (PlasticVcs.getInstance(project).isEnabled())
            {
                Messages.showInfoMessage(project, Localization.bind("can.start.work"), Localization.bind("dialog.title.plastic"));
            }
        } catch (PlasticException ex) {
            LOG.debug(ex.getMessage());
            // The PlasticException is wrapped in a VcsException so that the standard VCS error
            // dialog can show it.
            AbstractVcsHelper.getInstance(project).showError(new VcsException(ex), Localization.bind("dialog.title.plastic"));
        }
    }

}
