/*
 * Base class for merge actions. Subclasses choose the source object through selectObject. This
 * class handles visibility, saving open documents, choosing the workspace, building a
 * MergeController and showing the merge dialog. The action is visible only for projects with bound
 * modules, and enabled only while the VCS is enabled. Whatever happens during the merge, including
 * cancellation or errors, afterwards the project's cached file status is invalidated and
 * everything is marked dirty.
 */
package com.evbetro.intellij.actions;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.ui.MergeDialog;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class ActionMerge extends AnAction {
    /**
     * update runs on a background thread, so it reads only VCS state and the presentation.
     */
    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(
            @NotNull AnActionEvent event) {
        super.update(event);

        VcsContext context = VcsContextFactory.SERVICE.getInstance().createCachedContextOn(
                event);

        Project project = context.getProject();
        event.getPresentation().setVisible(project != null && PlasticVcs.getInstance(project)
                .hasBindedModules());
        // Without a project the action is hidden and disabled.
        if (project == null) {
            event.getPresentation().setEnabled(false);
            return;
        }

        boolean enabled = PlasticVcs.getInstance(project).isEnabled();
        event.getPresentation().setEnabled(enabled);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getData(PlatformDataKeys.PROJECT);

        try {
            // Editor contents are written to disk before merging so the merge works on current
            // files. Saving is done inside a write action.
            saveDocuments();

            WorkspaceInfo selectedWorkspaceInfo =
                    MultipleWorkspaceSelection.getValidWorkspace(project);

            // A null workspace or a null selected object ends the action quietly, but the finally
            // block still refreshes.
            if (selectedWorkspaceInfo == null)
                return;

            RepositoryObject selected = selectObject(project, selectedWorkspaceInfo);
            if (selected == null)
                return;

            MergeController controller;

            try {
                controller = new MergeController(selected, selectedWorkspaceInfo);
            } catch (IOException ioException) {
                // An IOException from building the controller is reported in a plain dialog rather
                // than through the VCS error view.
                Messages.showErrorDialog(project,
                        ioException.getMessage(),
                        Localization.bind("merge.title"));

                return;
            }

            MergeDialog mergeDialog = new MergeDialog(project, controller);
            mergeDialog.show();
        } catch (VcsException ex) {
            if (project != null) {
                AbstractVcsHelper.getInstance(project).showError(
                        ex, Localization.bind("merge.title"));
            }
        } finally {
            refreshProject(project);
        }
    }

    /**
     * Returns the object to merge from, or null to cancel the merge.
     */
    protected abstract RepositoryObject selectObject(Project project, WorkspaceInfo wkInfo);

    private void saveDocuments() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {

            public void run() {
                FileDocumentManager.getInstance().saveAllDocuments();
            }
        });
    }

    private void refreshProject(Project project) {
        PlasticFile.invalidateFstat(project);
        VcsDirtyScopeManager.getInstance(project).markEverythingDirty();
    }
}
