/*
 * Per-project service that maps IDE virtual files to the user's local Plastic workspaces and
 * schedules Plastic refresh work on IntelliJ alarms. The constructor creates one alarm for a
 * delayed client config check and one for update requests, and registers a virtual file listener
 * whose lifetime is tied to the project. Every workspace lookup reads the array passed to
 * setLocalOwnWorkspaces; until it is set, files match no workspace and lookups return false, null
 * or an empty list. UpdateRequest reloads workspaces, removes temporary revision files and marks
 * Plastic roots dirty, while ClientConfigWatcher notifies settings when the client config file's
 * modification time grows.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.Alarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager {
    private final Project mProject;
    /**
     * Created with updateOpened true, so running it also marks the Plastic roots dirty after
     * reloading workspaces.
     */
    private UpdateRequest mUpdateRequest;
    /**
     * UpdateRequest reads this field and does nothing if it is null.
     */
    private Alarm mAlarmForUpdate;
    // Alarm to check the client config file
    private Alarm mClientConfigAlarm;
    private Runnable mClientConfigWatcher;
    // Local own workspaces
    private WorkspaceInfo[] mLocalOwnWorkspaces;

    static final int CLIENT_CONFIG_CHECK_DELAY_MILLIS = 50;
    static final int UPDATE_DELAY_MILLIS = 100;


    public PlasticManager(Project project) {
        mProject = project;
        mUpdateRequest = new UpdateRequest(true);

        mClientConfigWatcher = new ClientConfigWatcher();
        mClientConfigAlarm = new Alarm();
        mAlarmForUpdate = new Alarm();

        VirtualFileListener listener = new PlasticVirtualFileAdapter();
        // Passing the project as parent disposable removes the listener when the project is
        // disposed.
        VirtualFileManager.getInstance().addVirtualFileListener(listener, project);
    }

    WorkspaceInfo[] getLocalOwnWorkspaces() {
        return mLocalOwnWorkspaces;
    }

    void setLocalOwnWorkspaces(WorkspaceInfo[] workspaces) {
        mLocalOwnWorkspaces = workspaces;
    }

    private void addConfigRefreshRequest() {
        // Cancelling before adding means repeated calls within 50 ms collapse into a single check
        // that runs 50 ms after the last call.
        mClientConfigAlarm.cancelRequest(mClientConfigWatcher);
        mClientConfigAlarm.addRequest(mClientConfigWatcher, CLIENT_CONFIG_CHECK_DELAY_MILLIS);
    }

    public static PlasticManager getInstance(Project project) {
        return ServiceManager.getService(project, PlasticManager.class);
    }

    /**
     * Always false for a disposed project; otherwise true only when this project's PlasticVcs
     * instance is among the active VCSes.
     */
    private boolean plasticIsUsed() {
        if (mProject.isDisposed()) {
            return false;
        }

        AbstractVcs[] activeVcses = ProjectLevelVcsManager.getInstance(mProject).getAllActiveVcss();
        PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
        return Arrays.asList(activeVcses).contains(plasticVcs);
    }

    private void updatePlasticModules() {
        // Marks every root mapped to Plastic recursively dirty so the change list is rescanned;
        // the VCS manager is queried under a read action.
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                final PlasticVcs vcs = PlasticVcs.getInstance(mProject);
                VirtualFile[] contentRoots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(vcs);
                for (VirtualFile contentRoot : contentRoots) {
                    VcsDirtyScopeManager.getInstance(mProject).dirDirtyRecursively(contentRoot);
                }
            }
        });
    }

    /**
     * A file matches when it is a workspace client path or lies below one. Workspaces with no
     * path, or whose path has no local virtual file, are skipped. Before the workspaces are set,
     * no file matches.
     */
    public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile) {
        if (mLocalOwnWorkspaces == null)
            return false;

        for (WorkspaceInfo info : mLocalOwnWorkspaces) {
            String path = info.getClientPath();
            if (path != null) {
                VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
                if (root != null &&
                        (Objects.equals(root, virtualFile) ||
                         VfsUtil.isAncestor(root, virtualFile, false))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Collects the distinct workspaces owning any Plastic root, so two roots inside the same
     * workspace yield a one-element list, and roots outside every workspace add nothing.
     */
    public List<WorkspaceInfo> getWorkspacesForProject() {
        ArrayList<WorkspaceInfo> wks = new ArrayList<WorkspaceInfo>();

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                final PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
                VirtualFile[] roots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(plasticVcs);

                for (VirtualFile root: roots) {
                    WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
                    if (wk != null) {
                        // Duplicate detection relies on WorkspaceInfo.equals.
                        if (!wks.contains(wk))
                            wks.add(wk);
                    }
                }
            }
        });

        return wks;
    }

    /**
     * Returns the first workspace, in array order, whose existing client path contains the file,
     * so when workspaces nest, the order of the array decides which one wins.
     */
    public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile) {
        if (vFile == null)
            return null;

        File file = new File(vFile.getPath());

        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0)
            return null;

        for (WorkspaceInfo wk: mLocalOwnWorkspaces) {
            String wkPath = wk.getClientPath();
            // A workspace without a client path cannot contain anything and is skipped.
            if (wkPath == null)
                continue;

            FileInsideWorkspaceAction fileInsideWorkspaceAction =
            new FileInsideWorkspaceAction(new File(wkPath), file);

            // Each containment check runs under its own read action; the result is read from the
            // action afterwards.
            ApplicationManager.getApplication().runReadAction(fileInsideWorkspaceAction);
            if (fileInsideWorkspaceAction.isInsideWorkspace())
                return wk;
        }

        return null;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceInfoForProject(@NotNull Project project) {
        VirtualFile contentRoot = project.getBaseDir();
        // A project with no base directory maps to no workspace.
        if (contentRoot == null)
            return null;

        return getWorkspaceForVirtualFile(contentRoot);
    }

    /**
     * Wraps the containment test as a Runnable so it can run inside runReadAction, keeping the
     * answer in a field that stays false until run is called.
     */
    private class FileInsideWorkspaceAction implements Runnable {
        private File mWkRoot;
        private File mFile;
        private boolean mbIsInsideWorkspace;

        FileInsideWorkspaceAction(File wkRoot, File file) {
            mWkRoot = wkRoot;
            mFile = file;
        }

        public void run() {
            // The workspace root must exist on disk; the file path is passed first and the root
            // path second to PathComparator.isPathContainedOn.
            mbIsInsideWorkspace = mWkRoot.exists() &&
                                  PathComparator.isPathContainedOn(mFile.getPath(),
                                                                   mWkRoot.getPath());
        }

        boolean isInsideWorkspace() {
            return mbIsInsideWorkspace;
        }
    }

    private class UpdateRequest implements Runnable {
        private boolean mUpdateOpened;

        UpdateRequest(boolean updateOpened) {
            mUpdateOpened = updateOpened;
        }

        public void run() {
            // Kept in a local so both cancels act on the same alarm even if the field changes
            // during the run.
            Alarm alarm = mAlarmForUpdate;
            if (alarm == null) {
                return;
            }
            // Cancels any copy of this request still queued, so a duplicate scheduled before the
            // run does not repeat the reload.
            alarm.cancelRequest(this);

            try {
                final PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
                plasticVcs.reloadWorkspaces();

                GetRevisionContentOperation.removeTmpFiles();

                // With updateOpened false only the reload and temp file cleanup happen; the
                // finally block still runs.
                if (!mUpdateOpened) {
                    return;
                }

                // Project services are not touched once the project is disposed.
                if (!mProject.isDisposed()) {
                    updatePlasticModules();
                }
            } finally {
                // Cancelling again drops copies of this request that were queued while it was
                // running.
                alarm.cancelRequest(this);
            }
        }
    }

    private class ClientConfigWatcher implements Runnable {
        /**
         * The baseline is the creation time, so a config written before the watcher existed does
         * not count as a change.
         */
        private long mClientConfigLastWriteTime = System.currentTimeMillis();

        public void run() {
            if (mClientConfigAlarm != null) {
                // Clears every pending request on the config alarm, including further queued runs
                // of this watcher.
                mClientConfigAlarm.cancelAllRequests();
            }
            long lastWriteTime =
                    PlasticSettings.getSettings(mProject).getClientConfigFile().lastModified();
            // Only a strictly newer time counts: with 1000 stored, a time of 1000 does nothing,
            // while 1500 stores 1500 and calls onSettingsChanged once; later runs seeing 1500 do
            // nothing.
            if (isClientConfigChanged(lastWriteTime)) {
                updateClientConfigLastWriteTime(lastWriteTime);
                PlasticSettings.getSettings(mProject).onSettingsChanged();
            }
        }

        /**
         * Synchronized on the watcher so reads and writes of the stored time are consistent across
         * threads.
         */
        private synchronized boolean isClientConfigChanged(long lastWriteTime) {
            return lastWriteTime > mClientConfigLastWriteTime;
        }

        private synchronized void updateClientConfigLastWriteTime(long lastWriteTime) {
            mClientConfigLastWriteTime = lastWriteTime;
        }
    }
}
