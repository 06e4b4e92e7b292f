/*
 * Template for file-based VCS actions. actionPerformed reads the project and selected files, stops
 * if they are not all under PlasticVcs, and submits doProcessFiles through TransactionGuard.
 * doProcessFiles saves editors, requires a workspace, calls the subclass performAction, refreshes
 * the files it reported on disk, then calls refreshStatuses. The update path runs performUpdate,
 * which checks in turn for a project, an enabled VCS (unless mAllowOfflineOperation is set) and
 * VCS ownership of the selection, then defers to the subclass isEnabled.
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
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.local.LocalFileSystemBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionBaseFile extends AnAction {
    private static final Logger LOG = Logger.getInstance("#com.evbetro.intellij.actions.ActionBaseFile");

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update runs on a background thread, so subclass isEnabled overrides that read file
        // status do not run on the UI thread.
        return ActionUpdateThread.BGT;
    }

    protected abstract void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project, @NotNull List<VirtualFile> filesToRefresh)
            throws VcsException;

    public void actionPerformed(@NotNull final AnActionEvent event) {
        Project project = getProject(event);
        VirtualFile[] vFiles = getVFiles(event);

        // A null selection skips the ownership check; doProcessFiles still runs and the workspace
        // check can still raise an error for it.
        if (vFiles != null) {
            ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
            if (!manager.checkAllFilesAreUnder(PlasticVcs.getInstance(project), vFiles))
                return;
        }

        processFiles(project, vFiles);
    }

    public void processFiles(@NotNull final Project project, @Nullable final VirtualFile[] vFiles) {
        // The work is handed to TransactionGuard instead of running directly inside
        // actionPerformed.
        TransactionGuard.submitTransaction(project, new Runnable() {
            public void run() {
                doProcessFiles(project, vFiles);
            }
        });
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        performUpdate(event.getPresentation(), prepareDataFromContext(event));
    }

    public void performUpdate(@NotNull Presentation presentation, @NotNull VcsContext context) {
        Project project = context.getProject();
        VirtualFile[] vFiles = context.getSelectedFiles();

        // Without a project the action is disabled but, unlike ActionBase, not hidden.
        if (project == null) {
            presentation.setEnabled(false);
            return;
        }

        // check that plastic is enabled for this project
        // unless the action allows offline operation
        if (!mAllowOfflineOperation && !PlasticVcs.getInstance(project).isEnabled()) {
            presentation.setEnabled(false);
            return;
        }

        ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
        if (!manager.checkAllFilesAreUnder(PlasticVcs.getInstance(project), vFiles)) {
            presentation.setEnabled(false);
            return;
        }

        presentation.setEnabled(isEnabled(context));
    }

    protected static void log(@NonNls String msg) {
        LOG.debug(msg);
    }

    private void doProcessFiles(@NotNull final Project project, @Nullable final VirtualFile[] vFiles) {
        // Saving editors first means the VCS operations see unsaved editor changes on disk.
        FileDocumentManager.getInstance().saveAllDocuments();
        final List<VirtualFile> filesToRefresh = new ArrayList<VirtualFile>();

        try {
            // The workspace check comes before the empty-selection check, so an empty selection
            // without any workspace still reports an error.
            if (PlasticManager.getInstance(project).getWorkspacesForProject().size() == 0)
                throw new VcsException(Localization.bind("error.noworkspaceforaction"));

            if ((vFiles == null) || (vFiles.length <= 0))
                return;

            performAction(vFiles, project, filesToRefresh);
            // Reached only when performAction returns normally; any exception skips both the disk
            // refresh and refreshStatuses.
            LocalFileSystemBase.getInstance().refreshFiles(filesToRefresh);
            refreshStatuses(vFiles, project);

        } catch(CancelOperationException ex) {
            // operation cancelled, nothing to report
        } catch (VcsException ex) {
            // Any VcsException, including one rethrown from a subclass's collection phase, ends up
            // in this error dialog.
            AbstractVcsHelper.getInstance(project).showError(ex, Localization.bind("dialog.title.plastic"));
        }
    }

    /**
     * @param event action event
     * @return selected project (or null if not defined)
     */
    protected static Project getProject(AnActionEvent event) {
        return event.getData(PlatformDataKeys.PROJECT);
    }

    /**
     * Default: enabled whenever the common checks in performUpdate pass.
     */
    protected boolean isEnabled(VcsContext context) {
        return true;
    }

    /**
     * Refresh file statuses for specified list of files
     * @param vFiles files
     * @param project current project
     */
    protected void refreshStatuses(VirtualFile[] vFiles, final Project project) {
        // Default behaviour marks every selected file dirty; ActionAdd overrides this with its own
        // stored lists.
        for(VirtualFile vFile : vFiles) {
            PlasticFile.setDirty(project, vFile);
        }
    }

    protected VcsContext prepareDataFromContext(@NotNull AnActionEvent e){
        return VcsContextFactory.SERVICE.getInstance().createCachedContextOn(e);
    }

    private VirtualFile[] getVFiles(AnActionEvent event){
        return event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
    }

    /**
     * Package-private, set to true by subclass constructors and read only in performUpdate.
     */
    boolean mAllowOfflineOperation = false;
}
