/*
 * Holds per-project Plastic state and the scheduling of background refreshes. The constructor
 * registers a virtual-file listener and a frame-activation listener, both tied to the project's
 * lifetime. When the IDE frame regains focus and Plastic is an active VCS, a client-config check
 * is queued. If the project is also initialized and Plastic is enabled in its settings, an update
 * is queued as well. That update reloads workspaces, removes temporary revision files, records the
 * time and marks every Plastic root dirty. The workspace list is stored from outside through
 * setLocalOwnWorkspaces, and the lookups that use it return null or false until then.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.ide.FrameStateListener;
import com.intellij.ide.FrameStateManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.Alarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager {
	private final Project mProject;
	private final VirtualFileAdapter mListener;
	private FrameStateListener mFrameStateListener;
	/**
	 * A single instance, so cancelRequest can find and drop it by identity when it is queued
	 * again.
	 */
	private PlasticManager.UpdateRequest mUpdateRequest;
	private Alarm mAlarmForUpdate;

	/**
	 * Delay in milliseconds before a queued update runs.
	 */
	private int UPDATE_DELAY = 100;

	private Alarm mClientConfigAlarm;
	private Runnable mClientConfigWatcher;
	private int CLIENT_CONFIG_CHECK_DELAY = 50;

	/**
	 * Stays 0 until the first UpdateRequest gets past reloading workspaces and removing temp
	 * files.
	 */
	private long mLastValidTime;
    private WorkspaceInfo[] mLocalOwnWorkspaces;

	public PlasticManager(Project project) {
		mProject = project;
		mUpdateRequest = new PlasticManager.UpdateRequest(true);
		mClientConfigWatcher = new PlasticManager.ClientConfigWatcher();
		mClientConfigAlarm = new Alarm();
		mAlarmForUpdate = new Alarm();

		mListener = new PlasticVirtualFileAdapter();

		mFrameStateListener = new FrameStateListener() {
			public void onFrameDeactivated() {
				// do nothing
			}

			public void onFrameActivated() {
				if (!plasticIsUsed()) {
					return;
				}

				// The config check is queued even while the project is still initializing or
				// Plastic is disabled; only the update request below waits for those conditions.
				addConfigRefreshRequest();

				if (!mProject.isInitialized()) {
					return;
				}

				if (!PlasticSettings.getSettings(mProject).isEnabled()) {
					return;
				}

				addUpdateRequest();
			}
		};

		// The project is passed as the parent disposable, so both listeners are removed when the
		// project is disposed.
		VirtualFileManager.getInstance().addVirtualFileListener(mListener, mProject);

		FrameStateManager.getInstance().addListener(mFrameStateListener, mProject);
	}

	public void addConfigRefreshRequest() {
		// Cancelling before adding restarts the delay, so a burst of calls runs the watcher once,
		// 50 ms after the last call.
		mClientConfigAlarm.cancelRequest(mClientConfigWatcher);
		mClientConfigAlarm.addRequest(mClientConfigWatcher, CLIENT_CONFIG_CHECK_DELAY);
	}

	public WorkspaceInfo[] getLocalOwnWorkspaces(){
        return mLocalOwnWorkspaces;
    }

	public void setLocalOwnWorkspaces(WorkspaceInfo[] workspaceInfos){
        mLocalOwnWorkspaces = workspaceInfos;
    }

	private void addUpdateRequest() {
		mAlarmForUpdate.cancelRequest(mUpdateRequest);
		mAlarmForUpdate.addRequest(mUpdateRequest, UPDATE_DELAY);
	}

	public static PlasticManager getInstance(Project project) {
		return ServiceManager.getService(project, PlasticManager.class);
	}

	public long getLastValidTime() {
		return mLastValidTime;
	}

	public boolean plasticIsUsed() {
		AbstractVcs[] activeVcses = ProjectLevelVcsManager.getInstance(mProject).getAllActiveVcss();
		PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
		// True only when the project's PlasticVcs instance is among the active VCSes.
		return Arrays.asList(activeVcses).contains(plasticVcs);
	}

	/**
	 * Marks every root under PlasticVcs dirty, recursively, so change detection rescans them; this
	 * runs inside a read action.
	 */
	private void updatePlasticModules() {
		final class UpdatePlasticModulesAction implements Runnable {
			@Override
			public void run() {
				PlasticVcs vcs = PlasticVcs.getInstance(mProject);
				VirtualFile[] contentRoots =
						ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(vcs);

				for (VirtualFile contentRoot : contentRoots) {
					VcsDirtyScopeManager.getInstance(mProject)
							.dirDirtyRecursively(contentRoot);
				}
			}
		}

		ApplicationManager.getApplication().runReadAction(new UpdatePlasticModulesAction());
	}


	/**
	 * Example: with a workspace client path of /ws, a file at /ws/src/A.java is under a root and
	 * /other/B.java is not. Client paths that are null or have no virtual file are skipped.
	 */
	public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile) {
		// Before setLocalOwnWorkspaces has stored the workspaces, no file is under a root.
		if (mLocalOwnWorkspaces == null) {
			return false;
		}

		for (WorkspaceInfo info : mLocalOwnWorkspaces) {
			String path = info.getClientPath();
			if (path == null) {
				continue;
			}

			VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));

			if (root != null &&
					(root == virtualFile || VfsUtil.isAncestor(root, virtualFile, false))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns one entry per workspace that contains a Plastic root, in order of first appearance.
	 * Duplicates are removed with equals.
	 */
	public List<WorkspaceInfo> getWorkspacesForProject() {

		final ArrayList<WorkspaceInfo> wks = new ArrayList<WorkspaceInfo>();

		ApplicationManager.getApplication().runReadAction(new Runnable() {

			@Override
			public void run() {
				PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);

				VirtualFile[] modules = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(plasticVcs);

				for (VirtualFile controlledModule : modules) {
					WorkspaceInfo wk = getWorkspaceForVirtualFile(controlledModule);
					if (wk != null && !wks.contains(wk)) {
						wks.add(wk);
					}
				}

			}

		});

		return wks;
	}

	/**
	 * Returns the first workspace, in stored order, whose client directory exists and contains the
	 * file's path by PathComparator. Returns null for a null file or when no workspaces are
	 * stored.
	 */
	public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile) {
		if (vFile == null) {
			return null;
		}

		File file = new File(vFile.getPath());

		if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
			return null;
		}

		for (WorkspaceInfo wk : mLocalOwnWorkspaces) {

			String path = wk.getClientPath();

			if (path == null) {
				continue;
			}

			// A one-element array lets the read-action runnable hand its result back to this
			// method.
			final boolean[] isInsideWorkspace = new boolean[1];

			ApplicationManager.getApplication().runReadAction(new Runnable() {

				@Override
				public void run() {
					File wkRoot = new File(path);

					isInsideWorkspace[0] = wkRoot.exists() && file != null && PathComparator.isPathContainedOn(file.getPath(), wkRoot.getPath());

				}

			});

			if (isInsideWorkspace[0])
				return wk;
		}

		return null;
	}

	private class UpdateRequest implements Runnable {
		private boolean mUpdateOpened;

		public UpdateRequest(boolean updateOpened) {
			mUpdateOpened = updateOpened;
		}

		public void run() {
			// Reads the alarm once into a local, so the cancel in finally acts on the same alarm.
			Alarm alarm = mAlarmForUpdate;
			if (alarm == null) {
				return;
			}

			// Cancelling first drops duplicate copies of this request. The cancel in finally also
			// drops any copy queued while this run was in progress.
			alarm.cancelRequest(this);

			try {
				PlasticVcs.getInstance(mProject).reloadWorkspaces();

				GetRevisionContentOperation.removeTmpFiles();

				// Set only if the reload and the temp-file cleanup did not throw.
				mLastValidTime = System.currentTimeMillis();

				// Skips the dirty marking once the project is disposed, since that work needs
				// project services.
				if (mUpdateOpened && !mProject.isDisposed()) {
					updatePlasticModules();
				}

			} finally {
				alarm.cancelRequest(this);
			}
		}
	}

	private class ClientConfigWatcher implements Runnable {
		/**
		 * Starts at creation time, so only config writes made after the watcher was built count as
		 * changes.
		 */
		private long mClientConfigLastWriteTime = System.currentTimeMillis();

		public void run() {
			if (mClientConfigAlarm != null) {
				mClientConfigAlarm.cancelAllRequests();
			}

			long lastWriteTime =
					PlasticSettings.getSettings(mProject).getClientConfigFile().lastModified();

			// The check is strictly newer-than. A missing config file gives a lastModified of 0,
			// so it never counts as changed.
			if (isClientConfigChanged(lastWriteTime)) {
				updateClientConfigLastWriteTime(lastWriteTime);

				PlasticSettings.getSettings(mProject).onSettingsChanged();
			}
		}

		/**
		 * Synchronized, so reading and updating the stored timestamp do not interleave between
		 * threads.
		 */
		private synchronized boolean isClientConfigChanged(long lastWriteTime) {
			return lastWriteTime > mClientConfigLastWriteTime;
		}

		private synchronized void updateClientConfigLastWriteTime(long lastWriteTime) {
			mClientConfigLastWriteTime = lastWriteTime;
		}
	}

    @Nullable
    public WorkspaceInfo getWorkspaceInfoForProject(@NotNull Project project) {
        // A project with no base directory has no workspace.
        VirtualFile contentRoot = project.getBaseDir();
        if (contentRoot == null) {
            return null;
        }

        return getWorkspaceForVirtualFile(contentRoot);
    }
}
