/*
 * Keeps the project's list of local workspaces and answers which workspace, if any, holds a given
 * IDE file. Setting the list also rebuilds a cache from workspace GUID to repository spec by
 * running a working-info command for each workspace. Because of that, setLocalOwnWorkspaces must
 * run before lookups return anything but null, false or an empty string. Workspace lookups scan
 * the list in order and test containment inside read actions. Project-wide queries start from the
 * roots registered under PlasticVcs and map each one back to a workspace.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.WorkspaceWorkingInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager {

    private final Project mProject;
    /**
     * Null until set; every query below treats a null list and an empty list alike, as having no
     * workspaces.
     */
    private WorkspaceInfo[] mLocalOwnWorkspaces;
    /**
     * Cache from workspace GUID to repository spec, rebuilt in full on each setLocalOwnWorkspaces
     * call; a workspace whose command failed maps to an empty string.
     */
    private Map<String, String> mRepSpecs;

    @NonNls
    private static final String DOT_PLASTIC = ".plastic";

    public PlasticManager(final Project project) {
        mProject = project;
        mRepSpecs = new HashMap<>();
    }

    public static PlasticManager getInstance(final Project project) {
        return project.getService(PlasticManager.class);
    }

    public WorkspaceInfo[] getLocalOwnWorkspaces() {
        return mLocalOwnWorkspaces;
    }

    public void setLocalOwnWorkspaces(final WorkspaceInfo[] workspaces) {
        mLocalOwnWorkspaces = workspaces;
        // The cache must be rebuilt here, otherwise getRepositorySpecFor would keep answering from
        // the previous workspace list.
        updateRepositorySpecs();
    }

    private void updateRepositorySpecs() {
        // Cleared first so workspaces dropped from the new list leave no stale entries, including
        // when the new list is null or empty.
        mRepSpecs.clear();

        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
            return;
        }

        for (WorkspaceInfo wkInfo : mLocalOwnWorkspaces) {
            mRepSpecs.put(wkInfo.getGuid(), getRepositorySpec(wkInfo));
        }
    }

    private String getRepositorySpec(WorkspaceInfo wkInfo) {
        try {
            GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);
            WorkspaceWorkingInfo workingInfo = wwi.execute();
            return workingInfo.getRepositorySpec();
        } catch (PlasticException e) {
            return "";
        }
    }

    private void updatePlasticModules() {
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                final PlasticVcs vcs = PlasticVcs.getInstance(mProject);

                final VirtualFile[] contentRoots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(vcs);
                for (VirtualFile contentRoot : contentRoots) {
                    VcsDirtyScopeManager.getInstance(mProject).dirDirtyRecursively(contentRoot);
                }
            }
        });
    }

    public boolean isUnderPlasticRoot(@NotNull final VirtualFile virtualFile) {
        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
            return false;
        }

        VirtualFile root;

        for (WorkspaceInfo info : mLocalOwnWorkspaces) {
            String path = info.getClientPath();
            if (path == null) {
                continue;
            }

            // Workspaces whose client path has no file in the local file system are skipped
            // instead of failing the whole check.
            root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
            if (root == null) {
                continue;
            }

            // A file matches when it is the workspace root itself or lies anywhere beneath it.
            if (Objects.equals(root, virtualFile) || VfsUtil.isAncestor(root, virtualFile, false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnderWorkspacePlasticFolder(@NotNull VirtualFile virtualFile) {
        WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);
        if (wkInfo == null) {
            return false;
        }

        Path wkPlasticPath = Paths.get(wkInfo.getClientPath() + File.separator + DOT_PLASTIC);
        // Path.startsWith compares whole name elements after normalizing, so with client path /ws
        // a file /ws/.plastic/a matches but /ws/.plasticx does not.
        return Paths.get(virtualFile.getPath()).normalize()
                .startsWith(wkPlasticPath.normalize());
    }

    public List<WorkspaceInfo> getWorkspacesForProject() {
        final ArrayList<WorkspaceInfo> wks = new ArrayList<WorkspaceInfo>();

        // Runs as a read action because it queries the VCS roots; the runnable fills the list
        // synchronously before the method returns it.
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                final PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
                final VirtualFile[] roots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(plasticVcs);
                for (VirtualFile root : roots) {
                    WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
                    // Several roots can sit in the same workspace; the contains check keeps each
                    // workspace once, in first-seen order.
                    if (wk != null && !wks.contains(wk)) {
                        wks.add(wk);
                    }
                }
            }
        });

        return wks;
    }

    public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile) {
        if (vFile == null) {
            return null;
        }

        File file = new File(vFile.getPath());

        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
            return null;
        }

        // Returns the first workspace in list order whose root contains the file, so with nested
        // workspaces the earlier entry wins.
        for (WorkspaceInfo wk : mLocalOwnWorkspaces) {
            String wkPath = wk.getClientPath();

            if (wkPath == null) {
                continue;
            }

            FileInsideWorkspaceAction fileInsideWorkspaceAction =
                    new FileInsideWorkspaceAction(new File(wkPath), file);

            // Each containment test runs synchronously in its own read action, and its result is
            // read back from the runnable afterwards.
            ApplicationManager.getApplication().runReadAction(fileInsideWorkspaceAction);

            if (fileInsideWorkspaceAction.isInsideWorkspace())
                return wk;
        }
        return null;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceInfo() {
        // Uses the project's base directory; the result is null when there is none or when it lies
        // in no known workspace.
        VirtualFile contentRoot = mProject.getBaseDir();

        if (contentRoot == null) {
            return null;
        }

        return getWorkspaceForVirtualFile(contentRoot);
    }

    public String getRepositorySpecFor(final VirtualFile virtualFile) {
        WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);
        // Gives an empty string both when the file is in no workspace and when that workspace has
        // no cached spec.
        if (wkInfo != null && mRepSpecs.containsKey(wkInfo.getGuid())) {
            return mRepSpecs.get(wkInfo.getGuid());
        }

        return "";
    }

    // Checks, inside a read action, whether a file lies under an existing workspace root.
    private class FileInsideWorkspaceAction implements Runnable {

        private final File mWkRoot;
        private final File mFile;

        private boolean mbIsInsideWorkspace;

        FileInsideWorkspaceAction(File wkRoot, File file) {
            super();

            mWkRoot = wkRoot;
            mFile = file;
        }

        public void run() {
            // The root must exist on disk, so a workspace whose folder is gone never matches, even
            // if the path strings would.
            mbIsInsideWorkspace = mWkRoot.exists() &&
                    PathComparator.isPathContainedOn(
                            mFile.getPath(),
                            mWkRoot.getPath());
        }

        boolean isInsideWorkspace() {
            return mbIsInsideWorkspace;
        }
    }
}
