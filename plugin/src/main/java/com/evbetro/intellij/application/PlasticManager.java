/*
 * Keeps a project's list of the user's local workspaces and answers which workspace, if any, a
 * file or folder belongs to. setLocalOwnWorkspaces replaces the array and rebuilds a map from
 * workspace GUID to repository spec by running a working-info command for each workspace, so
 * getRepositorySpecFor reflects only the last set call. Workspace lookup walks the array in order
 * and returns the first workspace whose client path contains the file, running each containment
 * test inside a read action. Other helpers collect the workspaces behind the project's VCS roots,
 * detect files in a workspace's .plastic folder and mark roots dirty. Lookups give null, false or
 * "" when no workspaces are set.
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
     * Null until setLocalOwnWorkspaces is called; every lookup treats null and an empty array
     * alike as having no workspaces.
     */
    private WorkspaceInfo[] mLocalOwnWorkspaces;
    /**
     * Keyed by workspace GUID and rebuilt in full on each set, so removed workspaces leave no
     * stale entries.
     */
    private Map<String, String> mRepSpecs;

    @NonNls
    private static final String DOT_PLASTIC = ".plastic";

    public PlasticManager(Project project) {
        mProject = project;
        // Starts as an empty map so getRepositorySpecFor returns "" before any workspaces are set.
        mRepSpecs = new HashMap<String, String>();
    }

    public static PlasticManager getInstance(Project project) {
        // Fetched from the project's service container, giving one instance per project.
        return project.getService(PlasticManager.class);
    }

    public WorkspaceInfo [] getLocalOwnWorkspaces() {
        return mLocalOwnWorkspaces;
    }

    public void setLocalOwnWorkspaces(WorkspaceInfo [] workspaces) {

        // The array is kept as given and the map is rebuilt straight after, so both always
        // describe the same set.
        mLocalOwnWorkspaces = workspaces;

        updateRepositorySpecs();
    }

    private void updateRepositorySpecs() {
        // Clearing first means a null or empty array leaves an empty map.
        mRepSpecs.clear();
        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0)
            return;

        for (WorkspaceInfo wkInfo : mLocalOwnWorkspaces) {
            // If two entries share a GUID, the later one's spec replaces the earlier one's.
            mRepSpecs.put(wkInfo.getGuid(), getRepositorySpec(wkInfo));
        }
    }

    private String getRepositorySpec(WorkspaceInfo wkInfo) {
        try {
            GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);
            WorkspaceWorkingInfo workingInfo = wwi.execute();
            return workingInfo.getRepositorySpec();
        } catch (PlasticException e) {
            // An empty string stands for a spec that could not be read, the same value
            // getRepositorySpecFor returns for a missing entry.
            return "";
        }
    }

    /**
     * Marks every root mapped to PlasticVcs as dirty, recursively, so the IDE rescans its changes;
     * the roots are listed inside a read action.
     */
    private void updatePlasticModules() {

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                PlasticVcs vcs = PlasticVcs.getInstance(mProject);

                VirtualFile[] contentRoots = ProjectLevelVcsManager.getInstance(mProject)
                        .getRootsUnderVcs(vcs);
                for (VirtualFile contentRoot : contentRoots) {
                    VcsDirtyScopeManager.getInstance(mProject).dirDirtyRecursively(contentRoot);
                }
            }
        });
    }

    /**
     * Checks whether the file is the root of one of the local workspaces or lies below one.
     *
     * @param virtualFile the file to check
     * @return {@code true} if plastic-related operations can be performed on the file
     */
    public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile) {

        // With no workspaces set, nothing counts as being under a Plastic root.
        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
                return false;
        }

        for(WorkspaceInfo info : mLocalOwnWorkspaces) {
            String path = info.getClientPath();
            if (path == null) {
                continue;
            }
            // A workspace whose client path is null or not found in the local file system is
            // skipped rather than failing the check.
            VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
            if(root == null) {
                continue;
            }
            // Matches the workspace root itself or any file below it, for example the root "/ws"
            // and also "/ws/src/A.java".
            if(Objects.equals(root, virtualFile) || VfsUtil.isAncestor(root, virtualFile, false)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnderWorkspacePlasticFolder(@NotNull VirtualFile virtualFile) {
        WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);

        if(wkInfo == null) {
            return  false;
        }

        // The .plastic path is built from the owning workspace's client path only, so a file
        // outside every workspace returns false.
        Path wkPlasticPath = Paths.get(wkInfo.getClientPath() + File.separator + DOT_PLASTIC);

        // Both sides are normalized so "." or ".." segments do not change the result, and
        // Path.startsWith compares whole name elements, so "/ws/.plastic/x" matches while
        // "/ws/.plasticx" does not.
        return Paths.get(virtualFile.getPath()).normalize().startsWith(wkPlasticPath.normalize());
    }

    /**
     * The result follows the order of the VCS roots, skips roots outside every workspace and holds
     * each workspace once, as judged by equals.
     */
    public List<WorkspaceInfo> getWorkspacesForProject() {

        final ArrayList<WorkspaceInfo> wks = new ArrayList<WorkspaceInfo>();

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
                VirtualFile[] roots = ProjectLevelVcsManager.getInstance(mProject)
                        .getRootsUnderVcs(plasticVcs);

                for(VirtualFile root : roots) {
                    WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
                    if(wk == null || wks.contains(wk)) {
                        continue;
                    }
                    wks.add(wk);
                }
            }
        });
        return wks;
    }

    /**
     * The first matching workspace in array order wins, so with nested workspaces the result
     * depends on that order; a null file or no workspaces gives null.
     */
    public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile) {
        if(vFile == null)
            return null;

        File file = new File(vFile.getPath());

        if (mLocalOwnWorkspaces == null || mLocalOwnWorkspaces.length == 0) {
            return null;
        }

        for(WorkspaceInfo wk : mLocalOwnWorkspaces) {

            String wkPath = wk.getClientPath();

            if (wkPath == null) {
                continue;
            }

            FileInsideWorkspaceAction fileInsideWorkspaceAction = new FileInsideWorkspaceAction(
                    new File(wkPath),
                    file);

            // runReadAction runs the action synchronously, so its result field is already set when
            // isInsideWorkspace is read on the next line.
            ApplicationManager.getApplication().runReadAction(fileInsideWorkspaceAction);
            if(fileInsideWorkspaceAction.isInsideWorkspace()) {
                return wk;
            }
        }
        return null;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceInfo() {
        // Uses the project's base directory; a project without one has no workspace.
        VirtualFile contentRoot = mProject.getBaseDir();
        if (contentRoot == null) {
            return null;
        }

        return getWorkspaceForVirtualFile(contentRoot);
    }

    public String getRepositorySpecFor(VirtualFile virtualFile) {
        WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);

        // Returns "" both for files outside every workspace and for workspaces with no entry in
        // the map.
        if (wkInfo == null || !mRepSpecs.containsKey(wkInfo.getGuid())) {
            return "";
        }

        return mRepSpecs.get(wkInfo.getGuid());
    }

    /**
     * Runnable that carries its result in a field, because runReadAction is given a Runnable,
     * which returns nothing.
     */
    private class FileInsideWorkspaceAction implements Runnable {

        private final File mWkRoot;
        private final File mFile;
        private boolean mbIsInsideWorkspace;

        FileInsideWorkspaceAction(File wkRoot, File file) {
            mWkRoot = wkRoot;
            mFile = file;
        }

        @Override
        public void run() {

            // A workspace root missing from disk never contains anything; otherwise PathComparator
            // decides containment by comparing the path strings.
            mbIsInsideWorkspace =
                    (mWkRoot.exists()) && PathComparator.isPathContainedOn(
                            mFile.getPath(),
                            mWkRoot.getPath());
        }

        boolean isInsideWorkspace() { return mbIsInsideWorkspace; }

    }
}
