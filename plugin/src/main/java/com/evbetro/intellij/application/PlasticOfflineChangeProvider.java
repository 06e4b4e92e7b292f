/*
 * Builds the IDE change list from offline operations that are still pending in the operation log,
 * topped up with what a walk of the dirty scope finds. getChanges first groups the log's changes
 * by virtual file. It then runs DirtyFileVisitor over each recursively dirty directory, each dirty
 * file and each directory that already has a pending change; the visitor adds changes known to
 * ChangeListManager, plus unversioned or newly created files, to the same map. Finally the map is
 * passed to the builder. Between startListener and stopListener the class also records created
 * files, which the visitor consumes.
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
import com.intellij.vcsUtil.VcsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticOfflineChangeProvider implements VirtualFileListener, ChangeProvider {
    private final Project mProject;

    PlasticOfflineChangeProvider(Project project) {
        mProject = project;
    }

    @Override
    public void getChanges(@NotNull VcsDirtyScope dirtyScope,
                           @NotNull final ChangelistBuilder builder,
                           @NotNull ProgressIndicator progress,
                           @NotNull final ChangeListManagerGate addGate) {
        // A disposed project gets no entries from this pass, because the builder is never touched.
        if (mProject.isDisposed())
            return;

        final VcsOperationLog opLog = VcsOperationLog.getInstance(mProject);

        // Keys are virtual files, so when several pending operations touch the same file, only the
        // change put last survives.
        final Map<VirtualFile, PlasticOfflineChange> changes =
                groupChangesByVirtualFile(opLog.getPendingOperations());

        final DirtyFileVisitor visitor = new DirtyFileVisitor(changes);

        for (FilePath dir : dirtyScope.getRecursivelyDirtyDirectories()) {
            processDirtyFile(dir.getVirtualFile(), visitor);
        }

        for (FilePath dirtyFile : dirtyScope.getDirtyFiles()) {
            processDirtyFile(dirtyFile.getVirtualFile(), visitor);
        }

        // The values are copied because the visitor puts new entries into the same map during the
        // walk; iterating the live values view while it grows could fail with
        // ConcurrentModificationException.
        final List<PlasticOfflineChange> changesList =
                new ArrayList<PlasticOfflineChange>(changes.values());
        for (PlasticOfflineChange offLineChange : changesList) {
            final VirtualFile changedItem = offLineChange.getVirtualFile();
            // Only directories are walked again, so files under a directory with a pending change
            // are picked up even when the dirty scope does not reach them.
            if (!changedItem.isDirectory())
                continue;

            processDirtyFile(changedItem, visitor);
        }

        // This runs after every walk, so changes added by the visitor go through the same validity
        // and scope checks as logged ones.
        applyChanges(changes, dirtyScope, builder);
    }

    @Override
    public boolean isModifiedDocumentTrackingRequired() {
        return false;
    }

    @Override
    public void doCleanup(List<VirtualFile> files) {
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent virtualFilePropertyEvent) {

    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent virtualFileEvent) {

    }

    public void fileCreated(VirtualFileEvent virtualFileEvent) {
        // Only filled while the listener is registered through startListener, and only with files
        // under this VCS's roots in this project, which a walk can reach.
        if (ProjectLevelVcsManager.getInstance(mProject).getVcsFor(virtualFileEvent.getFile()) instanceof PlasticVcs)
            mRecentlyCreatedFiles.add(virtualFileEvent.getFile());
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
     * Until this is called, fileCreated never fires and isRecentlyCreated is always false;
     * stopListener must undo the registration on the same manager.
     */
    void startListener() {
        VirtualFileManager.getInstance().addVirtualFileListener(this);
    }

    void stopListener() {
        VirtualFileManager.getInstance().removeVirtualFileListener(this);
    }

    private void processDirtyFile(
            @Nullable final VirtualFile file, @NotNull final DirtyFileVisitor visitor) {
        if (file == null)
            return;

        // The walk visits the file itself first and only descends into a directory when visitFile
        // returns true for it.
        VfsUtilCore.visitChildrenRecursively(file, visitor);
    }

    /**
     * A file counts as private when ChangeListManager currently lists it as unversioned.
     */
    private boolean wasPrivate(final VirtualFile file) {
        return ChangeListManager.getInstance(mProject).isUnversioned(file);
    }

    /**
     * Written from the file listener and read during getChanges, so all access goes through the
     * synchronized wrapper.
     */
    private List<VirtualFile> mRecentlyCreatedFiles =
            Collections.synchronizedList(new ArrayList<VirtualFile>());
    /**
     * Each recorded creation is consumed by the first visit that sees it; remove drops one
     * occurrence, so a file recorded twice still matches once more.
     */
    private boolean isRecentlyCreated(final VirtualFile file) {
        if (mRecentlyCreatedFiles.contains(file)) {
            mRecentlyCreatedFiles.remove(file);
            return true;
        }

        return false;
    }

    private Map<VirtualFile, PlasticOfflineChange> groupChangesByVirtualFile(
            @NotNull List<VcsOperation> operations) {
        Map<VirtualFile, PlasticOfflineChange> changes =
                new HashMap<VirtualFile, PlasticOfflineChange>();

        for (VcsOperation op : operations) {
            List<PlasticOfflineChange> operationChanges = op.getChanges(mProject);
            // An operation that returns no list contributes nothing and does not stop the others.
            if (operationChanges == null)
                continue;

            for (PlasticOfflineChange offLineChange : operationChanges) {
                changes.put(offLineChange.getVirtualFile(), offLineChange);
            }
        }

        return changes;
    }

    private void applyChanges(
            @NotNull final Map<VirtualFile, PlasticOfflineChange> changes,
            final VcsDirtyScope dirtyScope, final ChangelistBuilder builder) {
        for (PlasticOfflineChange offLineChange : changes.values()) {
            // Invalid entries are dropped silently, whether they came from the log or from the
            // walk.
            if (!offLineChange.isValid())
                continue;

            Change change = offLineChange.getChange();
            // A change-less entry is reported as unversioned without a scope check, unlike real
            // changes below.
            if (change == null) {
                builder.processUnversionedFile(VcsUtil.getFilePath(offLineChange.getVirtualFile()));
                continue;
            }

            // A change is kept when either side falls in the scope; a move from outside into a
            // dirty directory has no before path in scope but its after path is, so it is still
            // reported.
            if (!isInScope(dirtyScope, ChangesUtil.getBeforePath(change), ChangesUtil.getAfterPath(change)))
                continue;

            builder.processChange(change, PlasticVcs.getInstance(mProject).getKeyInstanceMethod());
        }
    }

    private static boolean isInScope(
            final VcsDirtyScope dirtyScope, final FilePath beforePath, final FilePath afterPath) {
        return (beforePath != null && dirtyScope.belongsTo(beforePath)) ||
                (afterPath != null && dirtyScope.belongsTo(afterPath));
    }

    /**
     * Shares the map it is given with getChanges, adding to it as it walks, so results outlive the
     * walk.
     */
    private class DirtyFileVisitor extends VirtualFileVisitor {
        private final Map<VirtualFile, PlasticOfflineChange> mChanges;

        DirtyFileVisitor(final Map<VirtualFile, PlasticOfflineChange> changes) {
            super();
            mChanges = changes;
        }

        @Override
        public boolean visitFile(@NotNull final VirtualFile file) {
            // A file already in the map is not looked at again; a directory in the map is still
            // descended into.
            if (mChanges.get(file) != null)
                return file.isDirectory();

            // The child elements of dirty directories are implicitly dirty,
            // so their changes will be included
            if (file.isDirectory())
                return true;

            // A change the IDE already tracks is copied into the map so it is not lost when this
            // provider reports the scope.
            final Change change = ChangeListManager.getInstance(mProject).getChange(file);
            if (change != null) {
                // If there is an implicit change, explicitly add it
                mChanges.put(file, new PlasticOfflineChange(file, change));
                return false;
            }

            final boolean wasPrivate = wasPrivate(file);
            // Both checks run before the test, so a recorded creation is consumed even when the
            // file is already known as unversioned.
            final boolean isRecentlyCreated = isRecentlyCreated(file);

            // A new or unmodified private
            if (wasPrivate || isRecentlyCreated) {
                mChanges.put(file, new PlasticOfflineChange(file));
                return false;
            }

            // A versioned file with no change is left out and so reported as unchanged.
            return false;
        }
    }
}
