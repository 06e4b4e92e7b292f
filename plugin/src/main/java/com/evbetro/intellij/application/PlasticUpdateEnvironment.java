/*
 * Runs a Plastic update for the IDE's update action and reports the result back to it.
 * createConfigurable runs first: it picks the workspace and stores it in the shared
 * PlasticUpdateConfigurableResult singleton, where the options panel can also record a branch or
 * label. updateDirectories then reads that singleton, can revert unchanged files, switches the
 * workspace to the chosen branch or label, runs UpdateOperation, and sorts the changed files into
 * the IDE's update groups. The singleton is reset in a finally block, so each update starts from
 * empty choices.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.MultipleWorkspaceSelection;
import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UncoUnchangedOperation;
import com.evbetro.intellij.operations.UpdateOperation;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.plastic.commands.SwitchToBranchCommand;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.update.SequentialUpdatesContext;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vcs.update.UpdateSession;
import com.intellij.openapi.vcs.update.UpdateSessionAdapter;
import com.intellij.openapi.vcs.update.UpdatedFiles;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class PlasticUpdateEnvironment implements UpdateEnvironment
{
    /**
     * Keeps the project so every later call can look up its settings, workspaces and VCS instance.
     */
    PlasticUpdateEnvironment(@NotNull Project project)
    {
        mProject = project;
    }

    /**
     * Adds no groups of its own: setUpdatedFiles only fills the group ids MODIFIED, UPDATED,
     * REMOVED_FROM_REPOSITORY and CREATED.
     */
    @Override
    public void fillGroups(@NotNull UpdatedFiles updatedFiles)
    {
    }

    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    @NotNull
    @Override
    public UpdateSession updateDirectories(
            @NotNull FilePath[] contentRoots,
            @NotNull UpdatedFiles updatedFiles,
            @NotNull ProgressIndicator progressIndicator,
            @NotNull Ref<SequentialUpdatesContext> context)
            throws ProcessCanceledException
    {
        try
        {
            // The file list is worked out before any revert or branch switch, from the roots as
            // they were selected.
            final VirtualFile[] vFiles = getVirtualFiles(contentRoots);
            if (PlasticSettings.getSettings(mProject).getRevertBeforeUpdate())
            {
                revertUnchanged(contentRoots);
            }
            // createConfigurable stores the workspace before this runs, so it should be set here.
            assert PlasticUpdateConfigurableResult.getInstance()
                    .getWorkspaceInfo() != null;
            // A branch and a label cannot both be targets. The error is shown and the session is
            // returned as cancelled with no errors, so no update is run.
            if (PlasticUpdateConfigurableResult.getInstance()
                    .getBranchInfo() != null &&
                    PlasticUpdateConfigurableResult.getInstance()
                            .getLabelInfo() != null)
            {
                AbstractVcsHelper.getInstance(mProject).showError(
                        new VcsException(
                                Localization.bind("workspace.update.labelandbranch")),
                        Localization.bind("dialog.title.plastic"));
                // The second argument marks the session as cancelled.
                return new UpdateSessionAdapter(
                        Collections.<VcsException>emptyList(),
                        true);
            }

            // With exactly one of branch or label set, the workspace is switched first, so the
            // update that follows runs against the new target.
            if (PlasticUpdateConfigurableResult.getInstance()
                    .getBranchInfo() != null ||
                    PlasticUpdateConfigurableResult.getInstance()
                            .getLabelInfo() != null)
            {
                try
                {

                    switchToBranchOrLabel(
                            PlasticUpdateConfigurableResult.getInstance()
                                    .getWorkspaceInfo(),
                            PlasticUpdateConfigurableResult.getInstance()
                                    .getBranchInfo(),
                            PlasticUpdateConfigurableResult.getInstance()
                                    .getLabelInfo());
                }
                catch (final PlasticException ex)
                {
                    // Puts the workspace name in front of the Plastic message so the user can tell
                    // which workspace failed.
                    String message =
                            String.format("%s: %s",
                                    PlasticUpdateConfigurableResult.getInstance()
                                            .getWorkspaceInfo().getName(),
                                    ex.getMessage());

                    AbstractVcsHelper.getInstance(mProject).showError(
                            new VcsException(Localization.bind("error.sts",
                                    message)),
                            Localization.bind("dialog.title.plastic"));
                    return new UpdateSessionAdapter(
                            Collections.<VcsException>emptyList(),
                            true);
                }
            }

            UpdateOperation updateOperation =
                    new UpdateOperation(mProject, vFiles);

            // Sets the progress text before execute so the user sees it while the long operation
            // runs.
            PlasticProgressIndicator.setText(
                    updateOperation.getMessageForProgress());
            updateOperation.execute();
            UpdateResult updateResult = updateOperation.getUpdateResult();

            // Queued to run later on the application thread, because this method runs under a
            // progress indicator.
            updateStatusText();

            ArrayList<VcsException> errors = new ArrayList<VcsException>();
            // The operation's errors are copied into the session; the session is not marked
            // cancelled even when errors are present.
            errors.addAll(updateOperation.getAllErrors());

            setUpdatedFiles(updatedFiles, updateResult);

            return new UpdateSessionAdapter(errors, false);
        }
        finally
        {
            // Runs on every exit, including the early returns and any thrown exception, so a
            // branch or label picked for this update is not reused by the next one.
            PlasticUpdateConfigurableResult.getInstance().reset();
        }
    }

    private void updateStatusText()
    {
        // invokeLater runs the status bar refresh on the event thread, outside this call.
        ApplicationManager.getApplication().invokeLater(new Runnable()
        {
            public void run()
            {
                PlasticVcs.getInstance(mProject).updateStatusText();
            }
        });
    }

    /**
     * Groups the selected roots by workspace and runs one undo-unchanged operation per workspace,
     * from that workspace's client path. Each root goes to the first workspace for which
     * isPathContainedOn(root, client path) holds; a root that matches no workspace is not
     * reverted.
     */
    private void revertUnchanged(FilePath[] contentRoots)
    {
        boolean bContainsDirs = false;

        List<WorkspaceInfo> wks =
                PlasticManager.getInstance(mProject).getWorkspacesForProject();
        Hashtable<String, ArrayList<File>> pathsByWk =
                new Hashtable<String, ArrayList<File>>();
        for (FilePath contentRoot : contentRoots)
        {
            // One flag covers all roots: if any root is a directory, every workspace's operation
            // is told so.
            if (!bContainsDirs && contentRoot.isDirectory())
                bContainsDirs = true;
            File path = contentRoot.getIOFile();
            for (WorkspaceInfo wk : wks)
            {
                String wkPath = wk.getClientPath();
                if (PathComparator.isPathContainedOn(path.getPath(), wkPath))
                {
                    ArrayList<File> files = pathsByWk.get(wkPath);
                    if (files == null)
                    {
                        files = new ArrayList<File>();
                        pathsByWk.put(wkPath, files);
                    }
                    files.add(path);
                    break;
                }
            }
        }
        // Hashtable enumeration has no set order, so workspaces are processed in no particular
        // sequence.
        Enumeration<String> e = pathsByWk.keys();
        while (e.hasMoreElements())
        {
            String executionDir = e.nextElement();
            ArrayList<File> pathsList = pathsByWk.get(executionDir);
            if (pathsList == null || pathsList.size() == 0)
                continue;
            File[] paths = pathsList.toArray(new File[pathsList.size()]);
            UncoUnchangedOperation unuc = new UncoUnchangedOperation(
                    mProject, new File(executionDir), paths, bContainsDirs);
            // Failures are logged by executeOrLog rather than thrown, so a failed revert does not
            // stop the update.
            unuc.executeOrLog(mProject, true, false);
        }
    }

    /**
     * Only one of brInfo and lbInfo is non-null, because updateDirectories has already rejected
     * the case where both are set. Each value is wrapped in a one-element array, so the other
     * array holds a single null.
     */
    private void switchToBranchOrLabel(
            WorkspaceInfo wInfo, BranchInfo brInfo, LabelInfo lbInfo)
            throws PlasticException
    {
        BranchInfo[] brInfoArray = new BranchInfo[] { brInfo };
        LabelInfo[] lbInfoArray = new LabelInfo[] { lbInfo };
        SwitchToBranchCommand stb =
                new SwitchToBranchCommand(wInfo, brInfoArray, lbInfoArray);
        stb.execute();

        // After the switch the files on disk have changed: open editors are reloaded from disk,
        // and the virtual file system is refreshed asynchronously.
        SaveAndSyncHandler.getInstance().refreshOpenFiles();
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

    /**
     * Maps each kind of result onto the IDE's standard group: items not updated go to MODIFIED,
     * updated to UPDATED, deleted to REMOVED_FROM_REPOSITORY, created to CREATED. Every entry is
     * tagged with this VCS's key. A null result leaves the groups empty.
     */
    private void setUpdatedFiles(
            UpdatedFiles updatedFiles, UpdateResult updateResult)
    {
        if (updateResult == null)
        {
            return;
        }

        //ModifiedFiles
        for (File f : updateResult.getNotUpdatedItems())
        {
            updatedFiles.getGroupById("MODIFIED").add(f.getPath(),
                    PlasticVcs.getInstance(mProject).getKeyInstanceMethod(),
                    null);
        }

        //UpdatedFiles
        for (File f : updateResult.getUpdatedItems())
        {
            updatedFiles.getGroupById("UPDATED").add(f.getPath(),
                    PlasticVcs.getInstance(mProject).getKeyInstanceMethod(),
                    null);
        }

        //RemovedFromRepoFiles
        for (File f : updateResult.getDeletedItems())
        {
            updatedFiles.getGroupById("REMOVED_FROM_REPOSITORY")
                    .add(
                            f.getPath(),
                            PlasticVcs.getInstance(mProject)
                                    .getKeyInstanceMethod(), null);
        }

        //CreatedFiles
        for (File f : updateResult.getCreatedItems())
        {
            updatedFiles.getGroupById("CREATED").add(f.getPath(),
                    PlasticVcs.getInstance(mProject).getKeyInstanceMethod(),
                    null);
        }
    }

    /**
     * Returns an array of VirtualFile to update.
     * If checkUpdateWholeWorkspace is true, the list will have a single
     * VirtualFile with the workspace directory.
     */
    private VirtualFile[] getVirtualFiles(FilePath[] paths)
    {
        // If every VCS root is covered by the selection, one workspace directory is updated
        // instead of each selected path.
        if (checkUpdateWholeWorkspace(paths))
        {
            List<WorkspaceInfo> workspaces =
                    PlasticManager.getInstance(mProject)
                            .getWorkspacesForProject();
            // Updating the whole workspace needs exactly one workspace for the project; the first
            // one's client path is used.
            assert workspaces.size() == 1;
            VirtualFile wkFile = LocalFileSystem.getInstance()
                    .findFileByIoFile(new File(workspaces.get(0).getClientPath()));
            return new VirtualFile[] { wkFile };
        }
        else
        {
            // One entry per selected path, in the same order; an entry is null where the path has
            // no virtual file.
            VirtualFile[] result = new VirtualFile[paths.length];
            for (int i = 0; i < paths.length; ++i)
            {
                result[i] = paths[i].getVirtualFile();
            }
            return result;
        }
    }

    /**
     * Returns null, so no options panel is shown, when no valid workspace is found or a
     * VcsException is raised; in the exception case an error dialog is shown first.
     */
    @Override
    public Configurable createConfigurable(Collection<FilePath> files)
    {
        try
        {
            // Worked out here so the panel knows whether the whole project was selected.
            boolean bUpdateWholeProject = checkUpdateWholeWorkspace(
                    files.toArray(new FilePath[files.size()]));

            WorkspaceInfo selectedWorkspaceInfo =
                    MultipleWorkspaceSelection.getValidWorkspace(mProject);
            if (selectedWorkspaceInfo == null)
            {
                return null;
            }

            // Stored in the singleton so updateDirectories can read the workspace later, after the
            // panel has closed.
            PlasticUpdateConfigurableResult.getInstance()
                    .setWorkspaceInfo(selectedWorkspaceInfo);
            return new PlasticUpdateConfigurable(
                    mProject, selectedWorkspaceInfo, getSettings(),
                    bUpdateWholeProject);
        }
        catch (final VcsException ex)
        {
            AbstractVcsHelper.getInstance(mProject).showError(
                    new VcsException(ex), Localization.bind("dialog.title" +
                            ".plastic"));
            return null;
        }
    }

    /**
     * Returns true when each VCS root is matched by at least one selected path. For example, roots
     * /a and /b with only /a selected gives false, and with both selected gives true. With no
     * roots at all the loops set nothing, so the result is true.
     */
    private boolean checkUpdateWholeWorkspace(FilePath[] files)
    {
        //check if all roots are selected.
        boolean result = true;
        final VirtualFile[] modules = ProjectLevelVcsManager.getInstance(
                mProject).getRootsUnderVcs(PlasticVcs.getInstance(mProject));
        boolean[] allRootsSelected = new boolean[modules.length];

        for (int i = 0; i < modules.length; ++i)
        {
            for (FilePath file : files)
            {
                VirtualFile moduleDir = modules[i];

                // Virtual-file paths use '/'. Both paths are converted to the platform separator
                // so they compare like the IO paths elsewhere. The selected path is read from the
                // FilePath, which has one even where no virtual file exists.
                if (PathComparator.isPathContainedOn(
                        moduleDir.getPath()
                                .replace('/', File.separatorChar),
                        file.getPath()
                                .replace('/', File.separatorChar)))
                {
                    allRootsSelected[i] = true;
                    break;
                }
            }
        }
        // A single root that no selected path matched makes the result false.
        for (boolean rootSelected : allRootsSelected)
        {
            if (!rootSelected)
            {
                result = false;
                break;
            }
        }
        return result;
    }

    private PlasticSettings getSettings()
    {
        return PlasticSettings.getSettings(mProject);
    }

    /**
     * Any set of roots is accepted; nothing is checked before the update runs.
     */
    @Override
    public boolean validateOptions(Collection<FilePath> roots)
    {
        return true;
    }

    /**
     * Set once in the constructor and used for all per-project lookups.
     */
    private Project mProject;
}
