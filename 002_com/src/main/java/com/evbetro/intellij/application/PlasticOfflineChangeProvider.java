/*
 * Builds the change list for Plastic from the pending operations in VcsOperationLog, combined with
 * what a dirty-scope pass finds on disk. Changes are keyed by virtual file, so each file appears
 * at most once. A dirty file is added when ChangeListManager already has a Change for it, or when
 * it is unversioned, or when the file listener saw it created under a Plastic root. Valid entries
 * without a Change are reported as unversioned. The others are reported only when their before or
 * after path falls inside the dirty scope. startListener registers with no parent disposable, so
 * it needs a matching stopListener.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.VcsOperation;
import com.evbetro.intellij.operations.VcsOperationLog;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerGate;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.ChangelistBuilder;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.VcsDirtyScope;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlasticOfflineChangeProvider extends VirtualFileAdapter
        implements ChangeProvider {
    private final Project mProject;

    public PlasticOfflineChangeProvider(Project project) {
        mProject = project;
    }

    public void startListener() {
        // The listener has no parent disposable, so it stays registered until stopListener runs.
        VirtualFileManager.getInstance().addVirtualFileListener(this);
    }

    public void stopListener() {
        VirtualFileManager.getInstance().removeVirtualFileListener(this);
    }

    public void getChanges(VcsDirtyScope dirtyScope,
                           ChangelistBuilder builder,
                           ProgressIndicator progress,
                           ChangeListManagerGate addGate) throws VcsException {
        // A disposed project has no services to query, so nothing is reported.
        if (mProject.isDisposed()) {
            return;
        }

        VcsOperationLog opLog = VcsOperationLog.getInstance(mProject);

        // When several pending operations touch the same file, the later operation's change
        // replaces the earlier one.
        Map<VirtualFile, PlasticOfflineChange> changes =
                groupChangesByVirtualFile(opLog.getPendingOperations());

        for (FilePath path : dirtyScope.getRecursivelyDirtyDirectories()) {
            processDirtyFile(path.getVirtualFile(), changes);
        }

        for (FilePath path : dirtyScope.getDirtyFiles()) {
            processDirtyFile(path.getVirtualFile(), changes);
        }

        // The values are copied before the loop because processDirtyFile adds to the map, and
        // iterating the live values view while it changes would fail.
        List<PlasticOfflineChange> changeList = new ArrayList<PlasticOfflineChange>();
        changeList.addAll(changes.values());
        for (PlasticOfflineChange change : changeList) {
            if (change.getVirtualFile().isDirectory()) {
                processDirtyFile(change.getVirtualFile(), changes);
            }
        }

        applyChanges(changes, dirtyScope, builder);
    }

    /**
     * Walks depth-first and handles children before the directory itself. Files already in the map
     * are skipped, so each file is looked at once per pass.
     */
    private void processDirtyFile(
            VirtualFile vFile,
            Map<VirtualFile, PlasticOfflineChange> changes) {
        if (vFile == null) {
            return;
        }

        if (vFile.isDirectory()) {
            for (VirtualFile child : vFile.getChildren()) {
                if (changes.get(child) == null) {
                    processDirtyFile(child, changes);
                }
            }
        }

        if (changes.get(vFile) != null) {
            return; // Change already processed
        }

        Change change = ChangeListManager.getInstance(mProject).getChange(vFile);

        if (change != null) {
            changes.put(vFile, new PlasticOfflineChange(vFile, change));
        } else {
            boolean wasPrivate = wasPrivate(vFile);
            // Both checks run before the if, so a recently-created entry is used up even when the
            // file is also unversioned.
            boolean isRecentlyCreated = isRecentlyCreated(vFile);
            if (wasPrivate || isRecentlyCreated) {
                changes.put(vFile, new PlasticOfflineChange(vFile));
            }
        }
    }

    private boolean wasPrivate(VirtualFile file) {
        return ChangeListManager.getInstance(mProject).isUnversioned(file);
    }

    /**
     * fileCreated adds to this list and getChanges removes from it; the synchronized wrapper
     * guards each single add, contains or remove.
     */
    private List<VirtualFile> mRecentlyCreatedFiles =
            Collections.synchronizedList(new ArrayList<VirtualFile>());

    private boolean isRecentlyCreated(VirtualFile file) {
        // An entry is used up by the first pass that meets it, so a later pass does not see the
        // file as created again.
        if (mRecentlyCreatedFiles.contains(file)) {
            mRecentlyCreatedFiles.remove(file);
            return true;
        } else {
            return false;
        }
    }

    private Map<VirtualFile, PlasticOfflineChange> groupChangesByVirtualFile(
            List<VcsOperation> operations) {
        Map<VirtualFile, PlasticOfflineChange> changes =
                new HashMap<VirtualFile, PlasticOfflineChange>();

        for (VcsOperation op : operations) {
            List<PlasticOfflineChange> operationChanges = op.getChanges(mProject);
            // Operations that return null contribute no changes.
            if (operationChanges == null) {
                continue;
            }

            for (PlasticOfflineChange offLineChange : operationChanges) {
                changes.put(offLineChange.getVirtualFile(), offLineChange);
            }
        }
        return changes;
    }

    private void applyChanges(
            Map<VirtualFile, PlasticOfflineChange> changes,
            VcsDirtyScope dirtyScope,
            ChangelistBuilder builder) {

        for (PlasticOfflineChange offLineChange : changes.values()) {

            if (!offLineChange.isValid()) {
                continue;
            }

            Change change = offLineChange.getChange();

            // A change with no Change object is an unversioned file. It is reported without the
            // scope check applied below.
            if (change == null) {
                builder.processUnversionedFile(offLineChange.getVirtualFile());
                continue;
            }

            // Example: a file moved from outside the scope to a path inside it is still reported,
            // because its after path belongs to the scope.
            if (isInScope(dirtyScope, ChangesUtil.getBeforePath(change), ChangesUtil.getAfterPath(change))) {
                builder.processChange(change, PlasticVcs.getInstance(mProject).getKeyInstanceMethod());
            }
        }
    }

    /**
     * Null paths, such as the before path of an addition, are skipped without calling belongsTo.
     */
    private static boolean isInScope(VcsDirtyScope dirtyScope,
                                     FilePath beforePath, FilePath afterPath) {
        return (beforePath != null && dirtyScope.belongsTo(beforePath))
                || (afterPath != null && dirtyScope.belongsTo(afterPath));
    }

    public boolean isModifiedDocumentTrackingRequired() {
        return false;
    }

    /**
     * Keeps no per-file state, so there is nothing to clean up.
     */
    public void doCleanup(List<VirtualFile> files) {

    }

    @Override
    public void fileCreated(VirtualFileEvent event) {
        // Receives creations anywhere in the virtual file system while the listener is registered;
        // only those under this VCS's roots in this project, which a dirty pass can reach, are
        // recorded.
        if (ProjectLevelVcsManager.getInstance(mProject).getVcsFor(event.getFile()) instanceof PlasticVcs) {
            mRecentlyCreatedFiles.add(event.getFile());
        }
        // Files are recorded before the adapter's own handling runs.
        super.fileCreated(event);
    }
}
