/*
 * Reports Plastic SCM working-copy status to the IDE's change tracking. getChanges builds a status
 * for the dirty scope inside a non-cancelable section, querying either the whole workspace or each
 * dirty directory and file through GetChangesCommand on one lazily built shell. processFile sorts
 * each returned change into at most one bucket of a ProjectStatus, and the buckets from several
 * queries are concatenated. processStatusIntoChangelist then turns the buckets into Change objects
 * or unversioned and ignored entries on the builder, one category at a time, stopping early once
 * progress is cancelled.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.application.changes.PlasticContentRevision;
import com.evbetro.plastic.commands.GetChangesCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.change.ChangeCategory;
import com.evbetro.plastic.commontypes.change.ChangeInfo;
import com.evbetro.plastic.commontypes.change.ChangeTypes;
import com.evbetro.plastic.commontypes.change.MovedChangeInfo;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerGate;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.ChangelistBuilder;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.VcsDirtyScope;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticChangeProvider implements ChangeProvider
{
    private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");

    /**
     * Above these sizes the scope is treated as too large to query piece by piece, and the whole
     * workspace is queried once instead.
     */
    private static final int MAX_DIRTY_DIRS_SIZE = 50;
    private static final int MAX_DIRTY_FILES_SIZE = 300;

    /**
     * Created on first use by getPlasticEphemeralShell and then reused by every query this
     * provider makes.
     */
    private PlasticEphemeralShell mPlasticEphemeralShell;

    @Override
    public boolean isModifiedDocumentTrackingRequired()
    {
        return false;
    }

    @Override
    public void getChanges(
            @NotNull VcsDirtyScope dirtyScope,
            @NotNull ChangelistBuilder builder,
            @NotNull ProgressIndicator progress,
            @NotNull ChangeListManagerGate addGate) throws VcsException
    {
        Project project = dirtyScope.getProject();
        ChangeListManager changeListMgr = ChangeListManager.getInstance(project);

        if (project.isDisposed())
            return;

        // The status is gathered in a non-cancelable section, so all queries for the scope finish
        // before any result reaches the builder; cancellation is honoured only afterwards, between
        // categories.
        ProjectStatusRunnable runnable = new ProjectStatusRunnable(dirtyScope);
        ProgressManager.getInstance().executeNonCancelableSection(runnable);
        ProjectStatus status = runnable.getStatus();

        // getStatus stays null until run has assigned it, so this branch reports nothing rather
        // than passing an empty status on.
        if (status == null)
        {
            LOG.warn("Unable to retrieve status");
            return;
        }

        LOG.debug("PRIVATE: " + status.Private);
        LOG.debug("ADDED: " + status.Added);
        LOG.debug("CHANGED: " + status.Changed);
        LOG.debug("CHECKEDOUT: " + status.CheckedOut);
        LOG.debug("COPIED: " + status.Copied);
        LOG.debug("IGNORED: " + status.Ignored);
        LOG.debug("DELETED: " + status.Deleted);
        LOG.debug("MOVED: " + status.Moved);
        LOG.debug("UNKNOWN: " + status.Unknown);

        // The IDE's own change list manager is passed along so already-known changes can be looked
        // up when building before-revisions.
        processStatusIntoChangelist(builder, changeListMgr, status, progress);
    }

    private
    @NotNull
    ProjectStatus getProjectStatus(@NotNull VcsDirtyScope dirtyScope)
    {
        Project project = dirtyScope.getProject();
        // Example: 51 recursively dirty directories, or 301 dirty files, or a scope where
        // everything was dirty, all take this branch and issue a single query at the workspace
        // client path.
        if (taskWillTakeTime(dirtyScope))
        {
            WorkspaceInfo wkInfo = PlasticManager.getInstance(project).getWorkspaceInfo();
            if (wkInfo != null)
            {
                return processChanges(wkInfo.getClientPath(), project);
            }

            // Without workspace info no query is run, and an empty status is returned, so nothing
            // is reported for this scope.
            return new ProjectStatus(project);
        }

        ProjectStatus result = new ProjectStatus(project);
        // Each dirty directory and each dirty file gets its own query; Add concatenates the
        // results without removing duplicates, so a file inside a dirty directory that is also
        // listed as dirty can appear twice.
        Set<FilePath> dirtyDirs = dirtyScope.getRecursivelyDirtyDirectories();
        if (!dirtyDirs.isEmpty())
        {
            for (FilePath dir : dirtyDirs)
                result.Add(processChanges(dir.getPath(), project));
        }

        for (FilePath file : dirtyScope.getDirtyFiles())
            result.Add(processChanges(file.getPath(), project));

        return result;
    }

    /**
     * Uses strict comparisons, so exactly 50 directories and 300 files still go through the
     * per-path queries.
     */
    private boolean taskWillTakeTime(@NotNull VcsDirtyScope dirtyScope)
    {
        return dirtyScope.wasEveryThingDirty() ||
                dirtyScope.getRecursivelyDirtyDirectories().size() > MAX_DIRTY_DIRS_SIZE ||
                dirtyScope.getDirtyFiles().size() > MAX_DIRTY_FILES_SIZE;
    }

    private void processStatusIntoChangelist(
            @NotNull ChangelistBuilder builder,
            @NotNull ChangeListManager changeListManager,
            @NotNull ProjectStatus status,
            @NotNull ProgressIndicator progress)
    {

        // Checked before every category; a cancellation leaves the builder holding only the
        // categories already reported, in the fixed order added, deleted, changed, moved, ignored,
        // private, unknown.
        if (progress.isCanceled())
            return;

        addAddedFiles(builder, status);

        if (progress.isCanceled())
            return;

        addDeletedFiles(builder, changeListManager, status);

        if (progress.isCanceled())
            return;

        addChangedFiles(builder, changeListManager, status);

        if (progress.isCanceled())
            return;

        addMovedFiles(builder, changeListManager, status);

        if (progress.isCanceled())
            return;

        addIgnoredFiles(builder, status);

        if (progress.isCanceled())
            return;

        addPrivateFiles(builder, status);

        if (progress.isCanceled())
            return;

        addUnknownFiles(builder, changeListManager, status);
    }

    /**
     * A failed query is logged and yields an empty status, so one bad path does not stop the other
     * dirty paths from being processed.
     */
    private ProjectStatus processChanges(@NotNull String path, @NotNull Project project)
    {
        ProjectStatus status = new ProjectStatus(project);

        try
        {
            List<ChangeInfo> changes = GetChangesCommand.getChanges(
                    path,
                    GetChangesCommand.FIND_ALL_CHANGES,
                    getPlasticEphemeralShell());

            for (ChangeInfo file : changes)
                processFile(file, status);
        }
        catch (PlasticException e)
        {
            LOG.warn(String.format("Unable to get Plastic SCM changes in path %s: %s", path, e.getMessage()), e);
        }

        return status;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a change whose type set holds
     * several of these values lands in exactly one bucket; a change matching none of them is
     * dropped.
     */
    private void processFile(@NotNull ChangeInfo change, @NotNull ProjectStatus status)
    {
        String fixedPath = fixUpperCaseDriveLetter(change.getPath());
        if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 1024))
        {
            status.Ignored.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 128))
        {
            status.Private.add(fixedPath);
        }
        else if (ChangeCategory.isInAddedCategory(change.getTypes()))
        {
            status.Added.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 4))
        {
            // Both this branch and the next read source and destination from the change as a
            // MovedChangeInfo and store the pair, source first.
            MovedChangeInfo movedChange = (MovedChangeInfo) change;
            Pair<String, String> moved = Pair.create(
                    fixUpperCaseDriveLetter(movedChange.getSrcPath()),
                    fixUpperCaseDriveLetter(movedChange.getDstPath()));
            status.Moved.add(moved);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 512))
        {
            MovedChangeInfo movedChange = (MovedChangeInfo) change;
            Pair<String, String> moved = Pair.create(
                    fixUpperCaseDriveLetter(movedChange.getSrcPath()),
                    fixUpperCaseDriveLetter(movedChange.getDstPath()));
            status.Moved.add(moved);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 64))
        {
            status.Changed.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 8))
        {
            status.CheckedOut.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 48))
        {
            status.Copied.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 2))
        {
            // This value and 256 below both lead to the Deleted bucket.
            status.Deleted.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 256))
        {
            status.Deleted.add(fixedPath);
        }
        else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 8192))
        {
            // Unknown paths are later checked against what the IDE already knows about the file
            // instead of being reported directly.
            status.Unknown.add(fixedPath);
        }
    }

    /**
     * Only the first character changes: "c:\src\A.java" becomes "C:\src\A.java", while
     * "/home/a.txt" or "c:/src" are returned unchanged.
     */
    @NotNull
    private static String fixUpperCaseDriveLetter(@NotNull String path)
    {
        if (!isWindowsAbsolutePath(path))
            return path;

        return path.substring(0, 1).toUpperCase() + path.substring(1);
    }

    /**
     * Matches only a drive letter form with a backslash as the third character; shorter strings
     * return false before any charAt call.
     */
    private static boolean isWindowsAbsolutePath(@NotNull String path)
    {
        return path.length() >= 3 &&
                path.charAt(1) == ':' &&
                path.charAt(2) == '\\';
    }

    /**
     * Paths are handed to the builder as ignored, with no Change object.
     */
    private void addIgnoredFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status)
    {
        for (String path : status.Ignored)
        {
            builder.processIgnoredFile(VcsUtil.getFilePath(path));
            LOG.debug("Processing Ignored: " + path);
        }
    }

    /**
     * Private paths are reported to the IDE as unversioned files.
     */
    private void addPrivateFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status)
    {
        for (String path : status.Private)
        {
            builder.processUnversionedFile(VcsUtil.getFilePath(path));
            LOG.debug("Processing unversioned: " + path);
        }
    }

    /**
     * An added file has no before-revision; only the current content is described.
     */
    private void addAddedFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status)
    {
        for (String path : status.Added)
        {
            ContentRevision afterRevision = PlasticContentRevision.createRevision(path);
            builder.processChange(new Change(null, afterRevision, FileStatus.ADDED), PlasticVcs.getKey());
            LOG.debug("Processing added: " + path);
        }
    }

    /**
     * Any change the IDE already holds for the path is passed in when building the parent
     * revision; the deleted file has no after-revision.
     */
    private void addDeletedFiles(
            @NotNull ChangelistBuilder builder,
            @NotNull ChangeListManager changeListManager,
            @NotNull ProjectStatus status)
    {
        for (String path : status.Deleted)
        {
            Change currentChange = changeListManager.getChange(VcsUtil.getFilePath(path, false));
            ContentRevision beforeRevision =
                    PlasticContentRevision.createParentRevision(status.project, path, path, currentChange);
            Change change = new Change(beforeRevision, null, FileStatus.DELETED);
            builder.processChange(change, PlasticVcs.getKey());
            LOG.debug("Processing deleted: " + path);
        }
    }

    private void addChangedFiles(
            @NotNull ChangelistBuilder builder,
            @NotNull ChangeListManager changeListManager,
            @NotNull ProjectStatus status)
    {
        // Combines CheckedOut minus Added, then Changed and Copied; Added is removed before the
        // other two are merged in, so it only filters checked-out paths. Example: CheckedOut {a,
        // b}, Added {b}, Changed {c} gives {a, c}. The set also collapses paths repeated across
        // queries.
        Set<String> modified = new HashSet<String>(status.CheckedOut);
        modified.removeAll(status.Added);
        modified.addAll(status.Changed);
        modified.addAll(status.Copied);

        // Each path gets a before-revision from its parent and an after-revision from the current
        // content, reported as modified.
        for (String path : modified)
        {
            Change change = changeListManager.getChange(VcsUtil.getFilePath(path, false));
            ContentRevision beforeRevision =
                    PlasticContentRevision.createParentRevision(status.project, path, path, change);
            ContentRevision afterRevision = PlasticContentRevision.createRevision(path);
            Change ch = new Change(beforeRevision, afterRevision, FileStatus.MODIFIED);
            builder.processChange(ch, PlasticVcs.getKey());
            LOG.debug("Change: " + ch);
        }
    }

    /**
     * Moves are reported as modified changes whose after-revision is the destination path.
     */
    private void addMovedFiles(
            @NotNull ChangelistBuilder builder,
            @NotNull ChangeListManager changeListManager,
            @NotNull ProjectStatus status)
    {
        for (Pair<String, String> moved : status.Moved)
        {
            Change currentChange = changeListManager.getChange(VcsUtil.getFilePath(moved.getSecond(), false));
            Change previousChange = changeListManager.getChange(VcsUtil.getFilePath(moved.getFirst(), false));
            // The destination is used as the before path only if the IDE already shows it as
            // modified; otherwise the source is used. The lookup for an existing change always
            // uses the source path.
            String path = currentChange != null && currentChange.getFileStatus() == FileStatus.MODIFIED ?
                    moved.getSecond() :
                    moved.getFirst();

            ContentRevision beforeRevision =
                    PlasticContentRevision.createParentRevision(status.project, path, moved.getSecond(), previousChange);
            ContentRevision afterRevision = PlasticContentRevision.createRevision(moved.getSecond());

            Change change = new Change(beforeRevision, afterRevision, FileStatus.MODIFIED);
            builder.processChange(change, PlasticVcs.getKey());
            LOG.debug("Processing moved: " + moved.getFirst() + " -> " + moved.getSecond());
        }
    }

    /**
     * Unknown paths defer to the IDE: a path with no virtual file is skipped, an unversioned file
     * stays unversioned, and otherwise any change the IDE already holds is reported again as is.
     */
    private void addUnknownFiles(
            @NotNull ChangelistBuilder builder,
            @NotNull ChangeListManager changeListMgr,
            @NotNull ProjectStatus status)
    {
        for (String path : status.Unknown)
        {
            VirtualFile vf = VirtualFileManager.getInstance().findFileByUrl("file://" + path);
            if (vf == null)
                continue;

            if (changeListMgr.isUnversioned(vf))
            {
                builder.processUnversionedFile(VcsUtil.getFilePath(vf));
            }
            else
            {
                // A versioned file with no change known to the IDE is still reported as
                // unversioned.
                Change currentChange = changeListMgr.getChange(vf);
                if (currentChange == null)
                {
                    builder.processUnversionedFile(VcsUtil.getFilePath(vf));
                }
                else
                {
                    builder.processChange(currentChange, PlasticVcs.getKey());
                }
            }
        }
    }

    /**
     * If build throws, the error is logged and the field stays null, so the next call tries to
     * build the shell again.
     */
    private PlasticEphemeralShell getPlasticEphemeralShell()
    {
        if (mPlasticEphemeralShell == null)
        {
            try
            {
                mPlasticEphemeralShell = PlasticEphemeralShell.build();
            }
            catch (PlasticException e)
            {
                LOG.error("Error launching Plastic Ephemeral Shell : ", e.getMessage());
            }
        }

        return mPlasticEphemeralShell;
    }

    /**
     * Lets getProjectStatus run inside executeNonCancelableSection, which takes a Runnable, and
     * keeps its result for getChanges to read afterwards.
     */
    private class ProjectStatusRunnable implements Runnable
    {
        private final VcsDirtyScope mDirtyScope;

        private ProjectStatus mStatus;

        ProjectStatusRunnable(@NotNull VcsDirtyScope dirtyScope)
        {
            mDirtyScope = dirtyScope;
        }

        @Override
        public void run()
        {
            mStatus = getProjectStatus(mDirtyScope);
        }

        @Nullable
        ProjectStatus getStatus()
        {
            return mStatus;
        }
    }

    /**
     * Per-category path buckets for one or more queries; Moved holds (source, destination) pairs,
     * and all paths have had their drive letter upper-cased.
     */
    private class ProjectStatus
    {
        List<String> Changed = new ArrayList<String>();
        List<String> CheckedOut = new ArrayList<String>();
        List<String> Ignored = new ArrayList<String>();
        List<String> Added = new ArrayList<String>();
        List<String> Private = new ArrayList<String>();
        List<Pair<String, String>> Moved = new ArrayList<Pair<String, String>>();
        List<String> Copied = new ArrayList<String>();
        List<String> Deleted = new ArrayList<String>();
        List<String> Unknown = new ArrayList<String>();

        /**
         * Passed to createParentRevision for deleted, changed and moved files.
         */
        Project project;

        ProjectStatus(Project project)
        {
            this.project = project;
        }

        /**
         * Appends every bucket of the given status to the same bucket here; project is left as it
         * is.
         */
        void Add(ProjectStatus status)
        {
            Changed.addAll(status.Changed);
            CheckedOut.addAll(status.CheckedOut);
            Ignored.addAll(status.Ignored);
            Added.addAll(status.Added);
            Private.addAll(status.Private);
            Moved.addAll(status.Moved);
            Copied.addAll(status.Copied);
            Deleted.addAll(status.Deleted);
            Unknown.addAll(status.Unknown);
        }
    }
}
