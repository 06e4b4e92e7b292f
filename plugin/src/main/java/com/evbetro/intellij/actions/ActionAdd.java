/*
 * Adds the selected files and directories to Plastic version control from the IDE. performAction
 * first runs collectFiles under a modal progress dialog, which expands the selection recursively
 * and keeps only items whose fstat allows adding, then hands those items to AddOperation. The
 * selection, and any directories the collecting step reports as checked out, are kept in instance
 * fields. refreshStatuses reads them later; the base class calls it only after performAction
 * returns without throwing. isEnabled decides availability on its own by probing the fstat of each
 * selected item.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.AddOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionAdd extends ActionBaseFile {

    /**
     * Copy of the selection from the latest performAction call; refreshStatuses reads it instead
     * of its own vFiles argument, so performAction must run first on the same instance.
     */
    private final ArrayList<VirtualFile> mFilesToRefreshStatus = new ArrayList<VirtualFile>();

    /**
     * Directories that the collecting step reported as checked out. This list is cleared at the
     * start of each run and filled only after an add succeeds.
     */
    private final ArrayList<VirtualFile> mDirectoriesToCheckin = new ArrayList<VirtualFile>();

    public ActionAdd() {
        mAllowOfflineOperation = true;
    }

    @Override
    protected void performAction(
            @NotNull final VirtualFile[] vFiles,
            @NotNull final Project project,
            @NotNull final List<VirtualFile> filesToRefresh)
            throws VcsException {
        // Both lists are reset so that state from an earlier run on this action instance does not
        // leak into this run's refresh.
        mFilesToRefreshStatus.clear();
        mFilesToRefreshStatus.addAll(Arrays.asList(vFiles));
        mDirectoriesToCheckin.clear();

        ArrayList<VirtualFile> filesToAdd = new ArrayList<VirtualFile>();
        ArrayList<VirtualFile> checkedOutDirectories = new ArrayList<VirtualFile>();

        collectFiles(vFiles, project, filesToAdd, checkedOutDirectories);

        // Collected items are queued for a disk refresh even when the add later fails or finds
        // nothing, because the base class refreshes them whenever performAction returns without
        // throwing.
        filesToRefresh.addAll(filesToAdd);
        filesToRefresh.addAll(checkedOutDirectories);

        // An empty result ends the run with an info dialog; mDirectoriesToCheckin stays empty, so
        // refreshStatuses only marks the original selection dirty.
        if (filesToAdd.isEmpty()) {
            Messages.showInfoMessage(
                    project,
                    Localization.bind("action.add.nothingtodo"),
                    Localization.bind("dialog.title.plastic"));
            return;
        }

        AddOperation addOperation = new AddOperation(
                project, filesToAdd.toArray(new VirtualFile[0]));

        addOperation.executeOrLog(project, true, false);
        // On errors the collected directories are not recorded, so refreshStatuses does not
        // re-evaluate them.
        if (addOperation.hasErrors()) {
            addOperation.ShowErrorMessages();
            return;
        }

        if (checkedOutDirectories.isEmpty())
            return;

        mDirectoriesToCheckin.addAll(checkedOutDirectories);
    }

    @Override
    protected boolean isEnabled(@NotNull final AnActionEvent event) {
        VirtualFile[] vFiles = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
        if (vFiles == null)
            return false;

        // Any one addable item enables the action; an item whose fstat lookup throws is skipped
        // rather than disabling the whole action.
        for (VirtualFile vf : vFiles) {
            try {
                PlasticFile pf = PlasticFile.create(vf);
                if (vf.isDirectory()) {
                    FStat status = pf.getFstat(event.getProject());
                    if (status.isIgnored())
                        continue;
                    if (status.isPrivate())
                        return true;
                    // A directory that is neither ignored nor private still enables the action
                    // when it has children, since items inside it may be addable.
                    if (vf.getChildren() != null && vf.getChildren().length > 0)
                        return true;
                }
                else {
                    if (!pf.getFstat(event.getProject()).allowAdd())
                        continue;
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    protected void refreshStatuses(
            @NotNull final VirtualFile[] vFiles,
            @NotNull final Project project) {
        for (VirtualFile file : mFilesToRefreshStatus) {
            PlasticFile.setDirty(project, file);
        }

        for (final VirtualFile dir : mDirectoriesToCheckin) {
            if (dir == null)
                continue;
            // The cached fstat for the directory is dropped first so that the next status lookup
            // reflects the add rather than the state before it.
            PlasticFile.invalidateFstat(dir);

            ApplicationManager.getApplication().runReadAction(new Runnable() {
                @Override
                public void run() {
                    VcsDirtyScopeManager.getInstance(project).fileDirty(dir);
                }
            });
        }
    }

    private void collectFiles(
            @NotNull final VirtualFile[] vFiles,
            @NotNull final Project project,
            @NotNull final List<VirtualFile> filesToAdd,
            @NotNull final List<VirtualFile> checkedOutDirectories)
            throws VcsException {
        // The Runnable cannot throw checked exceptions, so a VcsException is stored here and the
        // first one is rethrown on the calling thread after the dialog closes.
        final List<VcsException> collectingExceptions =
                new ArrayList<VcsException>();

        // Runs synchronously and returns only when collection is finished; the false argument
        // makes the progress dialog non-cancellable.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                new Runnable() {

                    @Override
                    public void run() {
                        PlasticProgressIndicator.setText(
                                Localization.bind("collecting.items.add"));

                        try {
                            // The fstat cache is rooted at the common ancestor of the selection
                            // and is disabled in finally, so lookups after collection do not see
                            // cached results.
                            FStat.enableCache(
                                    project,
                                    ActionUtils.getCommonVirtualFile(vFiles).getPath());
                            calculateFilesToProcess(
                                    vFiles, project,
                                    filesToAdd, checkedOutDirectories);
                        } catch (VcsException ex) {
                            collectingExceptions.add(ex);
                        } finally {
                            FStat.disableCache();
                        }
                    }
                },
                Localization.bind("collecting.items"),
                false,
                project);

        if (!collectingExceptions.isEmpty())
            throw collectingExceptions.get(0);
    }

    private void calculateFilesToProcess(
            @NotNull VirtualFile[] vFiles,
            @NotNull Project project,
            @NotNull List<VirtualFile> filesToAdd,
            @NotNull List<VirtualFile> checkedOutDirectories)
            throws VcsException {
        // The selection is expanded and deduplicated before any fstat query, and only entries
        // whose fstat allows add are kept for the next step.
        VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
        filesToPreProcess = ActionUtils.getSelectedFilesWithoutDuplicates(filesToPreProcess);
        ArrayList<VirtualFile> filesToPostProcessWithoutPrivateParents =
                new ArrayList<VirtualFile>();
        for (VirtualFile pathToPreProcess : filesToPreProcess) {
            PlasticFile pFile = PlasticFile.create(pathToPreProcess);
            if (pFile.getFstat(project).allowAdd())
                filesToPostProcessWithoutPrivateParents.add(pathToPreProcess);
        }
        VirtualFile[] vFileBuffer;

        vFileBuffer = new VirtualFile[filesToPostProcessWithoutPrivateParents.size()];
        vFileBuffer = filesToPostProcessWithoutPrivateParents.toArray(vFileBuffer);

        // checkedOutDirectories is passed as an output list; this is how the directories found
        // here reach performAction.
        VirtualFile[] filesToPostProcessArray = ActionUtils.getResourcesToAdd(
                vFileBuffer, project, checkedOutDirectories);

        filesToAdd.addAll(Arrays.asList(
                ActionUtils.getSelectedFilesWithoutDuplicates(filesToPostProcessArray)));
    }
}
