/*
 * Adds the selected files to version control. performAction records the selection and runs a
 * synchronous, non-cancellable progress task. With the FStat cache enabled, that task expands the
 * selection recursively, drops duplicates, keeps items whose status allows add, and asks
 * ActionUtils.getResourcesToAdd for the final list, which also fills a list of checked-out
 * directories. If nothing is left, an info dialog is shown. Otherwise an AddOperation runs, and on
 * success the directories are stored in a field. refreshStatuses, called afterwards by the base
 * class, reads that field and the stored selection to mark items dirty.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.AddOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionAdd extends ActionBaseFile {
    public ActionAdd(){
        // Offline operation makes ActionBaseFile.performUpdate skip its PlasticVcs isEnabled check
        // for this action.
        mAllowOfflineOperation = true;
    }

    @Override
    protected void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project, @NotNull List<VirtualFile> filesToRefresh)
            throws VcsException {
        // Both fields are cleared on each run so a reused action instance never carries a previous
        // run's items into refreshStatuses; the status list holds the original selection, not the
        // expanded one.
        mFilesToRefreshStatus.clear();
        mFilesToRefreshStatus.addAll(Arrays.asList(vFiles));
        mDirectoriesToCheckin.clear();
        ArrayList<VirtualFile> filesToAdd = new ArrayList<VirtualFile>();
        ArrayList<VirtualFile> checkedOutDirectories = new ArrayList<VirtualFile>();
        collectFiles(vFiles, project, filesToAdd, checkedOutDirectories);
        // The caller's list is filled before any early return, because both returns below are
        // normal and the base class then still refreshes these files on disk.
        filesToRefresh.addAll(filesToAdd);
        filesToRefresh.addAll(checkedOutDirectories);

        // Returning normally here leaves mDirectoriesToCheckin empty, so refreshStatuses only
        // marks the original selection dirty.
        if (filesToAdd.size() == 0) {
            Messages.showInfoMessage(project,
                    Localization.bind("action.add.nothingtodo"),
                    Localization.bind("dialog.title.plastic"));
            return;
        }

        AddOperation addOperation = new AddOperation(project, filesToAdd.toArray(new VirtualFile[0]));
        addOperation.executeOrLog(project, true, false);
        // On errors the method returns before filling mDirectoriesToCheckin, so no directory gets
        // its cached status invalidated.
        if (addOperation.hasErrors()) {
            addOperation.ShowErrorMessages();
            return;
        }

        if (checkedOutDirectories.size() == 0)
            return;

        // Only reached after an error-free add with at least one checked-out directory;
        // refreshStatuses consumes this list.
        mDirectoriesToCheckin.addAll(checkedOutDirectories);
    }

    @Override
    protected boolean isEnabled(@NotNull VcsContext context) {
        // Enabled as soon as one item qualifies: a directory that is not ignored and is private or
        // has children, or a file whose status allows add; an exception while reading status just
        // skips that item. Example: an ignored directory plus a file that disallows add gives
        // false.
        for(VirtualFile vf : context.getSelectedFiles()){
            if(vf.isDirectory()){
                try {
                    PlasticFile pf = PlasticFile.create(vf);
                    FStat status = pf.getFstat(context.getProject());

                    // Ignored directories are skipped even when they have children.
                    if(status.isIgnored()) {
                        continue;
                    }
                    if(status.isPrivate()){
                        return true;
                    }
                    if((vf.getChildren() != null) &&
                       (vf.getChildren().length > 0)){
                        return true;
                    }

                } catch (Exception e) { }
            } else {
                try {
                    PlasticFile pf = PlasticFile.create(vf);
                    if(!pf.getFstat(context.getProject()).allowAdd()){
                        continue;
                    }
                    return true;
                } catch (Exception e) { }
            }
        }
        return false;
    }

    @Override
    protected void refreshStatuses(@NotNull VirtualFile[] vFiles, @NotNull final Project project) {
        // Uses the stored selection rather than the vFiles argument; the base class passes the
        // same selection, so both match.
        for(VirtualFile file : mFilesToRefreshStatus) {
            PlasticFile.setDirty(project, file);
        }

        for (final VirtualFile dir : mDirectoriesToCheckin) {
            if(dir == null)
                continue;

            // The directory's cached status is invalidated first, then it is marked dirty inside a
            // read action.
            PlasticFile.invalidateFstat(dir);
            ApplicationManager.getApplication().runReadAction (new Runnable() {
                @Override
                public void run() {
                    VcsDirtyScopeManager.getInstance(project).fileDirty(dir);
                }
            });
        }
    }

    private void collectFiles(@NotNull final VirtualFile[] vFiles,
            @NotNull final Project project, @NotNull final List<VirtualFile> filesToAdd, @NotNull final List<VirtualFile> checkedOutDirectories) throws VcsException {
        // Runnable.run cannot throw the checked VcsException, so it is parked in this list and the
        // first one is rethrown once the synchronous task returns.
        List<VcsException> collectingExceptions = new ArrayList<VcsException>();
        // The false argument makes the progress dialog non-cancellable; the call blocks until run
        // finishes.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
            @Override
            public void run() {
                PlasticProgressIndicator.setText(Localization.bind("collecting.items.add"));

                try {
                    // The cache is rooted at the selection's common ancestor, and the finally
                    // block turns it off even when collection throws.
                    FStat.enableCache(project, ActionUtils.getCommonVirtualFile(vFiles).getPath());
                    calculateFilesToProcess(vFiles, project, filesToAdd, checkedOutDirectories);
                } catch (VcsException ex) {
                    collectingExceptions.add(ex);
                } finally {
                    FStat.disableCache();
                }
            }
        }, Localization.bind("collecting.items"), false, project);

        if(collectingExceptions.size() > 0)
            throw collectingExceptions.get(0);
    }

    private void calculateFilesToProcess(@NotNull final VirtualFile[] vFiles,
                                        @NotNull final Project project,
                                        @NotNull final List<VirtualFile> filesToAdd, @NotNull final List<VirtualFile> checkedOutDirectories) throws VcsException {
        // Expansion can yield the same file twice, so duplicates are removed before the per-file
        // status lookups.
        VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
        filesToPreProcess = ActionUtils.getSelectedFilesWithoutDuplicates(filesToPreProcess);
        ArrayList<VirtualFile> filesToPostProcessWithoutPrivateParents = new ArrayList<VirtualFile>();
        for(VirtualFile pathToPreProcess : filesToPreProcess) {
            PlasticFile pFile = PlasticFile.create(pathToPreProcess);
            if (pFile.getFstat(project).allowAdd()) {
                filesToPostProcessWithoutPrivateParents.add(pathToPreProcess);
            }
        }
        VirtualFile[] vFileBuffer = new VirtualFile[filesToPostProcessWithoutPrivateParents.size()];
        vFileBuffer = filesToPostProcessWithoutPrivateParents.toArray(vFileBuffer);

        // checkedOutDirectories is passed as an output list and filled by getResourcesToAdd; its
        // result is de-duplicated again before being appended to filesToAdd.
        VirtualFile[] filesToPostProcessArray = ActionUtils.getResourcesToAdd(vFileBuffer, project, checkedOutDirectories);
        filesToAdd.addAll(Arrays.asList(ActionUtils.getSelectedFilesWithoutDuplicates(filesToPostProcessArray)));
    }

    /**
     * Shared between performAction and the later refreshStatuses call; both fields are reset at
     * the start of each performAction.
     */
    private ArrayList<VirtualFile> mFilesToRefreshStatus = new ArrayList<VirtualFile>();
    private ArrayList<VirtualFile> mDirectoriesToCheckin = new ArrayList<VirtualFile>();
}
