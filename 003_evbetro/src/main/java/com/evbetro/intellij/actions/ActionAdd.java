/*
 * Implements an IDE action that adds the selected files and directories to version control.
 * isEnabled decides from each item's FStat whether the action is offered. performAction expands
 * the selection, keeps the items whose status allows an add, and runs an AddOperation on them. The
 * two instance lists carry state from performAction to refreshStatuses: every selected item is
 * marked dirty, and checked-out directories found while collecting are refreshed only after an add
 * that reports no errors.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.actions.utils.VirtualFileExplorer;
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
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionAdd extends ActionBaseFile
{
    // File paths that should change their plastic status after the action
    private final ArrayList<VirtualFile> mFilesToRefreshStatus = new ArrayList<>();
    // Checked-out directories whose status must be refreshed after the action
    private final ArrayList<VirtualFile> mDirectoriesToCheckin = new ArrayList<>();

    public ActionAdd()
    {
        super();
        mAllowOfflineOperation = true;
    }

    @Override
    protected void performAction(   @NotNull VirtualFile[] vFiles,
                                    @NotNull final Project project,
                                    @NotNull List<VirtualFile> filesToRefresh) throws VcsException
    {
        // The whole selection is recorded up front, so refreshStatuses marks it dirty even when
        // nothing ends up being added.
        mFilesToRefreshStatus.clear();
        mFilesToRefreshStatus.addAll(Arrays.asList(vFiles));
        // Cleared before collecting, so an empty or failed run leaves no directories from an
        // earlier run for refreshStatuses.
        mDirectoriesToCheckin.clear();

        // Filter the files/directories that should be added
        final ArrayList<VirtualFile> filesToAdd = new ArrayList<VirtualFile>();
        final ArrayList<VirtualFile> checkedOutDirectories = new ArrayList<VirtualFile>();
        collectFiles(vFiles, project, filesToAdd, checkedOutDirectories);

        // Both lists go to the caller's refresh list before the early returns, so it is filled
        // even when no add runs.
        filesToRefresh.addAll(filesToAdd);
        filesToRefresh.addAll(checkedOutDirectories);
        // Nothing passed the allowAdd filter, so the run is logged with the input count and joined
        // paths instead of failing.
        if(filesToAdd.isEmpty())
        {
            String msg = String.format("All input elements (%d) were discarded for the Add operation: %s",
                    vFiles.length,
                    VirtualFileExplorer.joinVirtualFilePaths(vFiles));
            log(msg);
            return;
        }
        AddOperation addOperation = new AddOperation(project, filesToAdd.toArray(new VirtualFile[0]), false);
        addOperation.executeOrLog(project, true, false);
        // On error the messages are shown and the checked-out directories are not stored, so
        // refreshStatuses handles only the selection.
        if(addOperation.hasErrors())
        {
            addOperation.ShowErrorMessages();
            return;
        }
        if(checkedOutDirectories.isEmpty())
        {
            return;
        }
        // Stored only after an add without errors, for refreshStatuses to invalidate and mark
        // dirty.
        mDirectoriesToCheckin.addAll(checkedOutDirectories);
    }

    @Override
    protected boolean isEnabled(@NotNull AnActionEvent event)
    {
        // With no file selection in the event the action is disabled; otherwise one qualifying
        // item is enough to enable it.
        VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);

        if (files == null)
            return false;

        for (VirtualFile vf : files)
        {
            try
            {
                PlasticFile pf = PlasticFile.create(vf);

                if (vf.isDirectory())
                {
                    FStat status = pf.getFstat(event.getProject());
					// (Do not change the next conditional statements order)
                    if (status.isIgnored())
                        continue;
					
                    if (!status.isControlled())
                        return true;

                    // A controlled directory enables the action only when it has children; an
                    // empty controlled one falls through to the next item.
                    if (vf.getChildren() != null && vf.getChildren().length > 0)
                        return true;
                }
                else
                {
                    // A file enables the action only when its status allows an add.
                    if (!pf.getFstat(event.getProject()).allowAdd())
                        continue;

                    return true;
                }
            }
            catch (Exception e)
            {
                // just ignore all exceptions in «isEnabled»
            }
        }

        // Reached when every item was skipped, threw, or was an empty controlled directory, and
        // also for an empty selection.
        return false;
    }

    @Override
    protected void refreshStatuses(@NotNull VirtualFile[] vFiles, @NotNull final Project project)
    {
        // Every item of the last selection is marked dirty, whether or not it was added.
        for (VirtualFile file : mFilesToRefreshStatus)
            PlasticFile.setDirty(project, file);
        for (final VirtualFile dir : mDirectoriesToCheckin)
        {
            // Skip missing directories
            if (dir == null)
                continue;
            // The cached FStat is dropped first so the dirty-scope refresh that follows reads
            // fresh status; the dirty call itself runs inside a read action.
            PlasticFile.invalidateFstat(dir);
            ApplicationManager.getApplication().runReadAction(new Runnable()
            {
                public void run()
                {
                    VcsDirtyScopeManager.getInstance(project).fileDirty(dir);
                }
            });
        }
    }

    /**
     * Runs calculateFilesToProcess under a modal, non-cancellable progress dialog and blocks until
     * it finishes. A VcsException cannot leave the Runnable, so it is kept in collectingExceptions
     * and the first one is rethrown here on the calling thread; the output lists may already be
     * partly filled then.
     */
    private void collectFiles(   @NotNull VirtualFile[] vFiles,
                                    @NotNull final Project project,
                                    @NotNull final List<VirtualFile> filesToAdd,
                                    @NotNull final List<VirtualFile> checkedOutDirectories) throws VcsException
    {
        final List<VcsException> collectingExceptions = new ArrayList<VcsException>();
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable()
                                                                          {
                                                                              public void run()
                                                                              {
                                                                                  PlasticProgressIndicator.setText(Localization.bind("collecting.items.add"));
                                                                                  try{
                                                                                      // The FStat cache is scoped to the common parent
                                                                                      // path of the selection for the scan and switched
                                                                                      // off in finally, so it never stays on after an
                                                                                      // exception.
                                                                                      FStat.enableCache(project, ActionUtils.getCommonVirtualFile(vFiles).getPath());
                                                                                      calculateFilesToProcess(vFiles, project, filesToAdd, checkedOutDirectories);
                                                                                  }
                                                                                  catch (VcsException ex)
                                                                                  {
                                                                                      collectingExceptions.add(ex);
                                                                                  }
                                                                                  finally
                                                                                  {
                                                                                      FStat.disableCache();
                                                                                  }
                                                                              }
                                                                          }, Localization.bind("collecting.items"), false, project);
        if (!collectingExceptions.isEmpty())
        {
            throw collectingExceptions.get(0);
        }
    }

    /**
     * Collects into filesToAdd the file candidates to execute the action over them,
     * keeping only the files whose status allows the add operation
     */
    private void calculateFilesToProcess(   @NotNull VirtualFile[] vFiles,
                                            @NotNull final Project project,
                                            @NotNull final List<VirtualFile> filesToAdd,
                                            @NotNull final List<VirtualFile> checkedOutDirectories) throws VcsException
    {
        // Get all children files
        VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
        // Remove the repeated entries
        filesToPreProcess = ActionUtils.getSelectedFilesWithoutDuplicates(filesToPreProcess);
        // First iteration to keep only the files that allow the add operation
        ArrayList<VirtualFile> filesToPostProcessWithoutPrivateParents = new ArrayList<VirtualFile>();
        // Status is checked on every expanded item, so children of a selected directory are
        // filtered one by one rather than with their parent.
        for(VirtualFile pathToPreProcess : filesToPreProcess)
        {
            PlasticFile pFile = PlasticFile.create(pathToPreProcess);
            if(pFile.getFstat(project).allowAdd())
            {
                filesToPostProcessWithoutPrivateParents.add(pathToPreProcess);
            }
        }
        // Second iteration to get the resources to add and the checked-out directories
        VirtualFile[] vFileBuffer = new VirtualFile[filesToPostProcessWithoutPrivateParents.size()];
        vFileBuffer = filesToPostProcessWithoutPrivateParents.toArray(vFileBuffer);
        // getResourcesToAdd works only on the filtered items, appends checked-out directories to
        // the caller's list and returns the items to add, which are deduplicated again before
        // being appended.
        VirtualFile[] filesToPostProcessArray = ActionUtils.getResourcesToAdd(vFileBuffer, project, checkedOutDirectories);
        // Remove the repeated entries
        filesToAdd.addAll(Arrays.asList(ActionUtils.getSelectedFilesWithoutDuplicates(filesToPostProcessArray)));
    }
}
