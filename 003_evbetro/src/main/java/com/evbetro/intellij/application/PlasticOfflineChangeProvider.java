/*
 * Reports pending changes to the IDE while working offline by merging the operation log with what
 * the IDE knows about dirty paths. getChanges first builds a map from each virtual file to the
 * change that the logged operations recorded for it. It then walks the dirty scope with
 * DirtyFileVisitor, which adds entries for changed, unversioned or just-created files that are not
 * yet mapped, and finally passes the map to the builder. As a file listener, the class records
 * newly created files under this VCS in a shared list, and the visitor consumes those entries.
 * startListener and stopListener attach and detach it from VirtualFileManager.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.VcsOperation;
import com.evbetro.intellij.operations.VcsOperationLog;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerGate;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.ChangelistBuilder;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.VcsDirtyScope;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticOfflineChangeProvider
        implements VirtualFileListener, ChangeProvider {

    /**
     * Creating the provider does not register it for file events; that waits for startListener.
     */
    PlasticOfflineChangeProvider(Project project) {
        mProject = project;
    }

    @Override
    public void getChanges(
            @NotNull VcsDirtyScope dirtyScope,
            @NotNull ChangelistBuilder builder,
            @NotNull ProgressIndicator progress,
            @NotNull ChangeListManagerGate addGate) {
        // For a disposed project nothing is reported to the builder for this scope.
        if (mProject.isDisposed())
            return;

        VcsOperationLog opLog = VcsOperationLog.getInstance(mProject);

        Map<VirtualFile, PlasticOfflineChange> changes =
                groupChangesByVirtualFile(opLog.getPendingOperations());

        DirtyFileVisitor visitor = new DirtyFileVisitor(changes);

        // Dirty directories are walked in full; a path whose virtual file is null is skipped by
        // processDirtyFile.
        for(FilePath path : dirtyScope.getRecursivelyDirtyDirectories())
            processDirtyFile(path.getVirtualFile(), visitor);

        // A dirty file that turns out to be a directory is also walked recursively, because
        // visitFile returns true for it.
        for(FilePath path : dirtyScope.getDirtyFiles())
            processDirtyFile(path.getVirtualFile(), visitor);

        // The values are copied first because the visitor puts new entries into the same HashMap,
        // and changing a HashMap while iterating over its own values view fails fast.
        List<PlasticOfflineChange> changeValues =
                new ArrayList<PlasticOfflineChange>(changes.values());
        for(PlasticOfflineChange change : changeValues) {
            VirtualFile changedItem = change.getVirtualFile();
            // Directories named by logged operations are walked even when they lie outside the
            // dirty scope, so that their children still get entries.
            if (changedItem.isDirectory()) {
                processDirtyFile(changedItem, visitor);
            }
        }

        applyChanges(changes, dirtyScope, builder);
    }

    /**
     * Returning false means unsaved document edits do not trigger change tracking for this
     * provider.
     */
    public boolean isModifiedDocumentTrackingRequired() {
        return false;
    }

    public void doCleanup(List<VirtualFile> files) {}

    /**
     * Of the listener callbacks, only fileCreated records anything.
     */
    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent virtualFilePropertyEvent) {

    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent virtualFileEvent) {

    }

    @Override
    public void fileCreated(VirtualFileEvent event) {
        // The entry stays until a refresh visits the file and isRecentlyCreated consumes it. Files
        // outside this VCS's roots in this project, which no refresh visits, are not recorded.
        if (ProjectLevelVcsManager.getInstance(mProject).getVcsFor(event.getFile()) instanceof PlasticVcs)
            mRecentlyCreatedFiles.add(event.getFile());
    }

    @Override
    public void fileDeleted(@NotNull VirtualFileEvent virtualFileEvent) {

    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent virtualFileMoveEvent) {

    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent virtualFileCopyEvent) {

    }

    @Override
    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent virtualFilePropertyEvent) {

    }

    @Override
    public void beforeContentsChange(@NotNull VirtualFileEvent virtualFileEvent) {

    }

    @Override
    public void beforeFileDeletion(@NotNull VirtualFileEvent virtualFileEvent) {

    }

    @Override
    public void beforeFileMovement(@NotNull VirtualFileMoveEvent virtualFileMoveEvent) {

    }

    /**
     * VirtualFileManager delivers events from every project, which is why fileCreated checks the
     * VCS mapping of this project; the provider stays registered until stopListener is called.
     */
    void startListener() {
        VirtualFileManager.getInstance().addVirtualFileListener(this);
    }

    void stopListener() {
        VirtualFileManager.getInstance().removeVirtualFileListener(this);
    }

    /**
     * The visitor writes into the map that getChanges owns, so whatever it adds is later handed to
     * applyChanges.
     */
    private class DirtyFileVisitor extends VirtualFileVisitor {

        DirtyFileVisitor(Map<VirtualFile, PlasticOfflineChange> changes) {
            mChanges = changes;
        }

        @Override
        public boolean visitFile(@NotNull VirtualFile file) {
            // Entries from the operation log win over anything the IDE reports. A mapped
            // directory is still descended into, so its children are visited.
            if (mChanges.get(file) != null)
                return file.isDirectory();

            // An unmapped directory gets no entry of its own but is still descended into.
            if (file.isDirectory())
                return true;

            Change change =
                    ChangeListManager.getInstance(mProject).getChange(file);

            // When the IDE already tracks a change for the file, that Change is wrapped, and false
            // is returned because a plain file has no children to visit.
            if (change != null) {
                mChanges.put(
                        file, new PlasticOfflineChange(file, change));
                return false;
            }

            // Both checks run before the test on purpose: isRecentlyCreated removes the file from
            // the list, so a file that is both unversioned and recorded still has its entry
            // consumed rather than left behind.
            boolean wasPrivate = wasPrivate(file);
            boolean isRecentlyCreated = isRecentlyCreated(file);

            // An unversioned or just-created file gets an entry that holds only the file itself.
            if (wasPrivate || isRecentlyCreated)
                mChanges.put(file, new PlasticOfflineChange(file));
            return false;
        }

        private final Map<VirtualFile, PlasticOfflineChange> mChanges;
    }

    private void processDirtyFile(
            @Nullable VirtualFile file,
            @NotNull DirtyFileVisitor visitor) {
        if (file == null)
            return;

        // visitFile's return value decides whether the walk goes below each node, so a file passed
        // in directly is visited exactly once.
        VfsUtilCore.visitChildrenRecursively(file, visitor);
    }

    private boolean wasPrivate(VirtualFile file) {
        return ChangeListManager.getInstance(mProject).isUnversioned(file);
    }

    /**
     * The list is synchronized because fileCreated appends to it while getChanges reads and
     * removes entries. A file created twice is held twice, and each check removes only one
     * occurrence.
     */
    private List<VirtualFile> mRecentlyCreatedFiles =
            Collections.synchronizedList(new ArrayList<VirtualFile>());

    /**
     * The check returns true once for each recorded creation; a second call for the same file,
     * with no new event, returns false.
     */
    private boolean isRecentlyCreated(VirtualFile file) {
        if (mRecentlyCreatedFiles.contains(file)) {
            mRecentlyCreatedFiles.remove((file));
            return true;
        }
        return false;
    }

    /**
     * When several operations name the same file, the later one in the list wins because put
     * replaces the earlier entry. For example, if operations A and then B both list x, only B's
     * change for x remains. Operations that return null are skipped.
     */
    private Map<VirtualFile, PlasticOfflineChange>
        groupChangesByVirtualFile(@NotNull List<VcsOperation> operations) {
        Map<VirtualFile, PlasticOfflineChange> changes =
                new HashMap<VirtualFile, PlasticOfflineChange>();

        for(VcsOperation op : operations) {
            List<PlasticOfflineChange> operationChanges = op.getChanges(mProject);
            if (operationChanges == null)
                continue;

            for(PlasticOfflineChange offLineChange : operationChanges)
                changes.put(offLineChange.getVirtualFile(), offLineChange);
        }
        return changes;
    }

    private void applyChanges(
            @NotNull Map<VirtualFile,PlasticOfflineChange> changes,
            VcsDirtyScope dirtyScope,
            ChangelistBuilder builder) {
        for(PlasticOfflineChange offLineChange : changes.values()) {
            // Entries reported as invalid are dropped without reaching the builder.
            if (!offLineChange.isValid())
                continue;

            Change change = offLineChange.getChange();
            // An entry without a Change is reported as unversioned, and unlike real changes it is
            // not checked against the dirty scope.
            if (change == null) {
                builder.processUnversionedFile(offLineChange.getVirtualFile());
                continue;
            }

            if (isInScope(
                    dirtyScope,
                    ChangesUtil.getBeforePath(change),
                    ChangesUtil.getAfterPath(change))) {
                builder.processChange(
                        change,
                        PlasticVcs.getInstance(mProject).getKeyInstanceMethod());
            }
        }
    }

    /**
     * Either end of the change is enough to count as in scope. For example, a move from outside
     * the scope into dir/a is in scope because its after path belongs to the scope. A null path
     * never matches.
     */
    private static boolean isInScope(
            VcsDirtyScope dirtyScope,
            FilePath beforePath,
            FilePath afterPath) {
        return ((beforePath != null) && dirtyScope.belongsTo(beforePath))
                || ((afterPath != null) && dirtyScope.belongsTo(afterPath));
    }

    private final Project mProject;
}
