/*
 * Per-project service that keeps the local Plastic workspaces and answers which workspace, if any,
 * holds a given file, plus the repository spec cached for each workspace GUID.
 * setLocalOwnWorkspaces replaces the workspace array and rebuilds that GUID map by running a
 * working-info command for each workspace. File lookups walk the array in order and do the
 * containment test inside a read action. UpdateRequest reloads workspaces, removes temporary files
 * and marks every Plastic root dirty. ClientConfigWatcher reloads settings only when the client
 * config file's modification time moves past the last one it recorded.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.intellij.utils.TemporaryFilesUtils;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.WorkspaceWorkingInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager {
  private final Project mProject;
  private UpdateRequest mUpdateRequest;
  private Alarm mAlarmForUpdate;
  private Alarm mClientConfigAlarm;
  private Runnable mClientConfigWatcher;
  private WorkspaceInfo[] mLocalOwnWorkspaces;
  private Map<String, String> mRepSpecs;

  static final int CLIENT_CONFIG_CHECK_DELAY_MILLIS = 50;
  static final int UPDATE_DELAY_MILLIS = 100;

  /**
   * Passing the project as the listener's parent disposable makes the platform remove the listener
   * when the project is disposed.
   */
  public PlasticManager(Project project) {
    mProject = project;
    mUpdateRequest = new UpdateRequest(true);
    mClientConfigWatcher = new ClientConfigWatcher();
    mClientConfigAlarm = new Alarm();
    mAlarmForUpdate = new Alarm();
    mRepSpecs = new HashMap<>();

    VirtualFileListener listener = new PlasticVirtualFileAdapter();
    VirtualFileManager.getInstance().addVirtualFileListener(listener, project);
  }

  /**
   * Returns the stored array itself, which stays null until setLocalOwnWorkspaces is first called.
   */
  WorkspaceInfo[] getLocalOwnWorkspaces() {
    return mLocalOwnWorkspaces;
  }

  /**
   * The array must not be null, because updateRepositorySpecs iterates it without a check.
   */
  void setLocalOwnWorkspaces(WorkspaceInfo[] workspaces) {
    mLocalOwnWorkspaces = workspaces;
    updateRepositorySpecs();
  }

  private void updateRepositorySpecs() {
    // Clearing first keeps workspaces dropped from the new array from leaving stale specs behind.
    // A duplicate GUID keeps the spec of the last workspace listed.
    mRepSpecs.clear();
    for (WorkspaceInfo wkInfo : mLocalOwnWorkspaces) {
      mRepSpecs.put(wkInfo.getGuid(), getRepositorySpec(wkInfo));
    }
  }

  /**
   * Runs the working-info command synchronously for a single workspace. A PlasticException is
   * mapped to an empty string, so failed lookups are still stored in the map.
   */
  private String getRepositorySpec(WorkspaceInfo wkInfo) {
    try {
      GetWorkspaceWorkingInfoCommand wwi =
          new GetWorkspaceWorkingInfoCommand(wkInfo);
      WorkspaceWorkingInfo workingInfo = wwi.execute();

      return workingInfo.getRepositorySpec();
    } catch (PlasticException e) {
      return "";
    }
  }

  public static PlasticManager getInstance(Project project) {
    return ServiceManager.getService(project, PlasticManager.class);
  }

  /**
   * Marking each root under the Plastic VCS dirty recursively makes the platform recompute change
   * status for the whole tree.
   */
  private void updatePlasticModules() {
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        PlasticVcs vcs = PlasticVcs.getInstance(mProject);
        final VirtualFile[] contentRoots = ProjectLevelVcsManager.getInstance
            (mProject).getRootsUnderVcs(vcs);
        for (final VirtualFile contentRoot : contentRoots) {
          VcsDirtyScopeManager.getInstance(mProject).dirDirtyRecursively(contentRoot);
        }
      }
    });
  }

  /**
   * A file matches when it equals a workspace root or lies below it. Roots that LocalFileSystem
   * cannot resolve are skipped. Example: root /ws with file /ws/src/A.java returns true.
   */
  public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile) {
    if (mLocalOwnWorkspaces == null)
      return false;
    for (WorkspaceInfo info : mLocalOwnWorkspaces) {
      String path = info.getClientPath();
      if (path != null) {
        VirtualFile root =
            LocalFileSystem.getInstance().findFileByIoFile(new File(path));
        if (root != null && (Objects.equals(root, virtualFile) ||
            VfsUtil.isAncestor(root, virtualFile, false)))
          return true;
      }
    }
    return false;
  }

  public List<WorkspaceInfo> getWorkspacesForProject() {
    final ArrayList<WorkspaceInfo> wks = new ArrayList<>();
    // runReadAction runs synchronously, so the list is filled before it is returned. Duplicates
    // are filtered through WorkspaceInfo equality, and order follows the VCS roots.
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
        VirtualFile[] roots = ProjectLevelVcsManager
            .getInstance(mProject)
            .getRootsUnderVcs(plasticVcs);

        for (VirtualFile root : roots) {
          WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
          if (wk != null && !wks.contains(wk))
            wks.add(wk);
        }
      }
    });

    return wks;
  }

  public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile) {
    if (vFile == null) return null;

    File file = new File(vFile.getPath());
    if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0)
      return null;

    // The first match in array order wins. With nested workspaces /ws and /ws/sub both listed,
    // /ws/sub/f resolves to whichever comes first.
    for (WorkspaceInfo wk : mLocalOwnWorkspaces) {
      String wkPath = wk.getClientPath();

      if (wkPath == null)
        continue;
      FileInsideWorkspaceAction fileInsideWorkspaceAction = new
          FileInsideWorkspaceAction(new File(wkPath), file);
      ApplicationManager.getApplication().runReadAction
          (fileInsideWorkspaceAction);
      if (fileInsideWorkspaceAction.isInsideWorkspace())
        return wk;
    }
    return null;
  }

  /**
   * Holds its result in a field, so run must execute before isInsideWorkspace is read. Until then
   * it reports false.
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
      // A workspace root that no longer exists on disk never contains anything. Otherwise
      // containment is delegated to PathComparator.
      mbIsInsideWorkspace =
          mWkRoot.exists() && PathComparator.isPathContainedOn(mFile.getPath(),
              mWkRoot.getPath());
    }

    boolean isInsideWorkspace() {
      return mbIsInsideWorkspace;
    }
  }

  @Nullable
  public WorkspaceInfo getWorkspaceInfo() {
    // Projects without a base directory have no workspace.
    VirtualFile contentRoot = mProject.getBaseDir();
    if (contentRoot == null)
      return null;
    return getWorkspaceForVirtualFile(contentRoot);
  }

  private class UpdateRequest implements Runnable {
    private boolean mUpdateOpened;

    UpdateRequest(boolean updateOpened) {
      mUpdateOpened = updateOpened;
    }

    public void run() {
      Alarm alarm = mAlarmForUpdate;
      if (alarm == null) {
        return;
      }

      // Removing queued copies of this request collapses a burst of scheduled updates into this
      // single run. Cancelling again in finally drops any copies queued while the reload was in
      // progress.
      alarm.cancelRequest(this);
      try {
        PlasticVcs.getInstance(mProject).reloadWorkspaces();
        TemporaryFilesUtils.removeTmpFiles();

        // Skips the dirty-scope refresh once the project is disposed, because the VCS managers
        // belong to it.
        if (mUpdateOpened && !mProject.isDisposed()) {
          updatePlasticModules();
        }
      } finally {
        alarm.cancelRequest(this);
      }
    }
  }

  public String getRepositorySpecFor(VirtualFile virtualFile) {
    WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);

    // Returns an empty string both for files outside any workspace and for workspaces whose spec
    // lookup failed.
    if (wkInfo == null || !mRepSpecs.containsKey(wkInfo.getGuid()))
      return "";

    return mRepSpecs.get(wkInfo.getGuid());
  }

  // Reloads the settings when the client config file was written after the last check.
  private class ClientConfigWatcher implements Runnable {
    /**
     * Starting from construction time means only writes made after the manager was created count
     * as changes.
     */
    private long mClientConfigLastWriteTime;

    ClientConfigWatcher() {
      mClientConfigLastWriteTime = System.currentTimeMillis();
    }

    public void run() {
      if (mClientConfigAlarm != null) {
        // Drops any checks still pending, so one run serves all of them.
        mClientConfigAlarm.cancelAllRequests();
      }

      long lastWriteTime = PlasticSettings.getSettings
          (mProject).getClientConfigFile().lastModified();

      // Example: recorded time 1000 and file time 1500 reloads the settings and records 1500, so a
      // later check that still sees 1500 does nothing.
      if (isClientConfigChanged(lastWriteTime)) {
        updateClientConfigLastWriteTime(lastWriteTime);
        PlasticSettings.getSettings(mProject).onSettingsChanged();
      }
    }

    private synchronized boolean isClientConfigChanged(long lastWriteTime) {
      return lastWriteTime > mClientConfigLastWriteTime;
    }

    private synchronized void updateClientConfigLastWriteTime(long lastWriteTime) {
      mClientConfigLastWriteTime = lastWriteTime;
    }
  }
}
