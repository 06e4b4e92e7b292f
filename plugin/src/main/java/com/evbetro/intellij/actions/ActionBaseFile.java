/*
 * Shared template for file actions on Plastic-controlled selections. actionPerformed checks that
 * every selected file belongs to the Plastic VCS, then processFiles submits doProcessFiles as a
 * transaction. doProcessFiles saves the editors and requires a workspace. It then calls the
 * subclass's performAction, refreshes from disk the files that performAction reported, and finally
 * calls refreshStatuses. update enables the action through the overridable isEnabled, which by
 * default always returns true.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.CancelOperationException;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.local.LocalFileSystemBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionBaseFile extends AnAction {
    private static final Logger LOG = Logger.getInstance(
            "#com.evbetro.intellij.actions.ActionBaseFile");

    boolean mAllowOfflineOperation = false;

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Updates run on a background thread, which lets isEnabled overrides query file status
        // without blocking the UI thread.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent event) {
        Project project = getProject(event);
        VirtualFile[] vFiles = getVFiles(event);

        // A null selection skips the VCS membership check but still reaches doProcessFiles, which
        // may report a missing workspace before returning.
        if (vFiles != null) {
            ProjectLevelVcsManager mgr = ProjectLevelVcsManager.getInstance(project);
            if (!mgr.checkAllFilesAreUnder(PlasticVcs.getInstance(project), vFiles)) {
                return;
            }
        }
        processFiles(project, vFiles);
    }

    @Override
    public void update(@NotNull final AnActionEvent event) {
        event.getPresentation().setEnabled(isEnabled(event));
    }

    public void processFiles(
            @NotNull final Project project,
            @Nullable final VirtualFile[] vFiles) {

        TransactionGuard.submitTransaction(project, new Runnable() {
            @Override
            public void run() {
                doProcessFiles(project, vFiles);
            }
        });

    }

    protected abstract void performAction(
            @NotNull final VirtualFile[] vFiles,
            @NotNull final Project project,
            @NotNull final List<VirtualFile> filesToRefresh)
            throws VcsException;

    protected boolean isEnabled(@NotNull final AnActionEvent event) {
        return true;
    }

    protected static void log(@NonNls String msg) {
        LOG.debug(msg);
    }

    private void doProcessFiles(
            @NotNull final Project project,
            @Nullable final VirtualFile[] vFiles) {

        // Saving first makes the files on disk match the editors before any VCS command reads
        // them.
        FileDocumentManager.getInstance().saveAllDocuments();

        final List<VirtualFile> filesToRefresh = new ArrayList<VirtualFile>();
        try {
            // The workspace check comes before the empty-selection check, so an empty selection in
            // a project with no workspace still shows an error.
            if (PlasticManager.getInstance(project).getWorkspacesForProject().isEmpty())
                throw new VcsException(Localization.bind("error.noworkspaceforaction"));

            if (vFiles == null || vFiles.length <= 0)
                return;

            performAction(vFiles, project, filesToRefresh);

            // Reached only when performAction returns without throwing; a VcsException skips both
            // refresh steps and is shown in an error dialog, while a cancellation ends the run
            // silently.
            LocalFileSystemBase.getInstance().refreshFiles(filesToRefresh);
            refreshStatuses(vFiles, project);

        } catch (CancelOperationException ignored) {
        } catch (VcsException e) {
            AbstractVcsHelper.getInstance(project).showError(
                    e,
                    Localization.bind("dialog.title.plastic"));
        }
    }

    protected static Project getProject(final AnActionEvent event) {
        return event.getData(PlatformDataKeys.PROJECT);
    }

    protected void refreshStatuses(
            final VirtualFile[] vFiles, final Project project) {
        for (VirtualFile vFile : vFiles) {
            PlasticFile.setDirty(project, vFile);
        }
    }

    private VirtualFile[] getVFiles(final AnActionEvent event) {
        return event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
    }
}
