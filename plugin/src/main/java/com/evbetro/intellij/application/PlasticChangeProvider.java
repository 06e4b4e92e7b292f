/*
 * Reports Plastic SCM workspace changes to IntelliJ's change list machinery. getChanges queries
 * Plastic inside a non-cancelable section. It makes one query over the workspace client path when
 * the dirty scope is large or wholly dirty, and otherwise one query per dirty directory and per
 * dirty file, merging all results into a ProjectStatus. processFile sorts each reported change
 * into one category list by the first type test that matches. processStatusIntoChangelist then
 * passes those lists to the ChangelistBuilder group by group, checking for cancellation between
 * groups.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.application.changes.PlasticContentRevision;
import com.evbetro.plastic.commands.GetChangesCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.change.ChangeCategory;
import com.evbetro.plastic.commontypes.change.ChangeInfo;
import com.evbetro.plastic.commontypes.change.ChangeTypes;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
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

public class PlasticChangeProvider implements ChangeProvider {
	private final PlasticVcs mPlasticVcs;
	private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");
	private PlasticEphemeralShell mplasticEphemeralShell;
	/**
	 * Limits above which per-path queries give way to a single workspace-wide query. The
	 * comparisons are strict, so 50 dirty directories still get per-path queries, while 51
	 * directories or 301 dirty files switch to the workspace query.
	 */
	private static final int MAX_DIRTY_DIRS_SIZE  = 50;
	private static final int MAX_DIRTY_FILES_SIZE  = 300;

	/**
	 * The shell is kept for the provider's lifetime and handed to every GetChangesCommand call
	 * made by processChanges.
	 */
	PlasticChangeProvider(PlasticVcs plasticVcs, PlasticEphemeralShell plasticEphemeralShell) {
		mPlasticVcs = plasticVcs;
		mplasticEphemeralShell = plasticEphemeralShell;
	}

	public boolean isModifiedDocumentTrackingRequired() {
		return false;
	}

	public void doCleanup(final List<VirtualFile> files) {
	}

	/**
	 * Gets all changes between the local working directory and the repository,
	 * populating the {@link ChangelistBuilder} with each registered
	 * {@link Change}, unversioned file, and ignored file.
	 */
	public void getChanges(@NotNull final VcsDirtyScope dirtyScope,
			@NotNull final ChangelistBuilder builder,
			@NotNull final ProgressIndicator progress,
			@NotNull final ChangeListManagerGate addGate) throws VcsException {
		Project project = mPlasticVcs.getProject();
		ChangeListManager changeListMgr = ChangeListManager.getInstance(mPlasticVcs.getProject());

		if (project.isDisposed()) {
			return;
		}

		// The Plastic query runs without cancellation support, so it always finishes. Cancellation
		// is only honoured afterwards, between the builder groups in processStatusIntoChangelist.
		final ProjectStatusRunnable runnable = new ProjectStatusRunnable(dirtyScope);
		ProgressManager.getInstance().executeNonCancelableSection(runnable);
		final ProjectStatus status = runnable.getStatus();
		// With no status the method returns without touching the builder, so nothing is reported
		// for this refresh.
		if (status == null) {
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

		processStatusIntoChangelist(builder, changeListMgr, status, progress);
	}

	/**
	 * Holds the status in a field because Runnable.run cannot return a value. getStatus gives null
	 * until run has executed.
	 */
	private class ProjectStatusRunnable implements Runnable {
		private final VcsDirtyScope mDirtyScope;
		private ProjectStatus mStatus;

		ProjectStatusRunnable(@NotNull final VcsDirtyScope dirtyScope) {
			mDirtyScope = dirtyScope;
		}

		public void run() {
			mStatus = getProjectStatus(mDirtyScope);
		}

		@Nullable
		ProjectStatus getStatus() {
			return mStatus;
		}
	}


	@NotNull
	private ProjectStatus getProjectStatus(@NotNull final VcsDirtyScope dirtyScope) {
		// For large scopes the workspace root is queried once. If no workspace info is available,
		// an empty status is returned and no changes are reported.
		if (taskWillTakeTime(dirtyScope)) {
			WorkspaceInfo wkInfo = PlasticManager.getInstance(mPlasticVcs.getProject()).getWorkspaceInfo();
			if(wkInfo != null) {
				return getChangesInPath(wkInfo.getClientPath());
			}

			return new ProjectStatus();
		}

		final ProjectStatus result = new ProjectStatus();

		//Retrieve all the information of the changes for the dirty directories
		Set<FilePath> dirtyDirs = dirtyScope.getRecursivelyDirtyDirectories();
		// Each directory and file is queried separately, and the results are appended to the
		// merged lists without removing duplicates.
		if(dirtyDirs.size() > 0) {
			for (FilePath dir : dirtyDirs) {
				result.Add(getChangesInPath(dir.getPath()));
			}
		}

		//Retrieve all the information of the changes for the dirty files
		for(FilePath file : dirtyScope.getDirtyFiles())
		{
			result.Add(getChangesInPath(file.getPath()));
		}

		return result;
	}

	/**
	 * True when the scope was marked wholly dirty or when either count exceeds its limit.
	 */
	private boolean taskWillTakeTime(@NotNull final VcsDirtyScope dirtyScope) {
		return dirtyScope.wasEveryThingDirty()
				|| dirtyScope.getRecursivelyDirtyDirectories().size() > MAX_DIRTY_DIRS_SIZE
				|| dirtyScope.getDirtyFiles().size() > MAX_DIRTY_FILES_SIZE;
	}

	@NotNull
	private ProjectStatus getChangesInPath(@NotNull final String path) {
		final ProjectStatus status = new ProjectStatus();
		// processChanges catches a failed command and only logs it, so the failing path
		// contributes an empty status and the other dirty paths are still processed.
		processChanges(path, status);
		return status;
	}

	private void processStatusIntoChangelist(@NotNull final ChangelistBuilder builder,
											 @NotNull final ChangeListManager changeListManager,
                                     		 @NotNull final ProjectStatus status,
                                     		 @NotNull final ProgressIndicator progress) {
		// Groups are reported in a fixed order. If the run is cancelled midway, the groups already
		// passed to the builder stay reported and the rest are skipped.
		if (progress.isCanceled()) {
			return;
		}

		addAddedFiles(builder, status);

		if (progress.isCanceled()) {
			return;
		}

		addDeletedFiles(builder, status);

		if (progress.isCanceled()) {
			return;
		}

		addChangedFiles(builder, status);

		if (progress.isCanceled()) {
			return;
		}

		addIgnoredFiles(builder, status);

		if (progress.isCanceled()) {
			return;
		}

		addPrivateFiles(builder, status);

		if (progress.isCanceled()) {
			return;
		}

		addUnknownFiles(builder, changeListManager, status);
	}

	private void addUnknownFiles(
			ChangelistBuilder builder, ChangeListManager changeListMgr, ProjectStatus status) {
		for (String path : status.Unknown) {
			VirtualFile vf = VirtualFileManager.getInstance().
					findFileByUrl("file://" + path);

			if (vf == null) {
				continue;
			}

			if (changeListMgr.isUnversioned(vf)) {
				builder.processUnversionedFile(vf);
				continue;
			}

			Change currentChange = changeListMgr.getChange(vf);
			if (currentChange == null) {
				builder.processUnversionedFile(vf);
				continue;
			}

			builder.processChange(currentChange, mPlasticVcs.getKeyInstanceMethod());
		}
	}

	private void processChanges(@NotNull final String path, @NotNull final ProjectStatus status) {
		try {
			// Every ChangeInfo returned for the path goes through processFile. The change types
			// are passed on as an int bit set.
			List<ChangeInfo> changes =
					GetChangesCommand.getChanges(path, GetChangesCommand.FIND_ALL_CHANGES, mplasticEphemeralShell);

			for (ChangeInfo file : changes) {
				processFile(file.getPath(), file.getTypes(), status);
			}
		} catch (PlasticException e) {
			LOG.warn(String.format("Unable to get Plastic SCM changes in path %s: %s",
					path,
					e.getMessage()),
					e);
		}
	}

	private void processFile(@NotNull final String path,
							 final int fileStatus,
							 @NotNull final ProjectStatus status) {
		// The drive letter is upper-cased before the path is stored. For example, "c:\src\A.java"
		// becomes "C:\src\A.java", while other paths pass through unchanged.
		String fixedPath = fixUpperCaseDriveLetter(path);

		// The branches are tested in order and the first match wins, so a change goes into at most
		// one list. A type matching both 1024 and 128 lands only in Ignored, and the added
		// category takes precedence over 64 and every later mask. Types that match none of the
		// tests are dropped.
		if(ChangeTypes.containsAnyOfTypes(fileStatus, 1024)) {
			status.Ignored.add(fixedPath);
		} else if (ChangeTypes.containsAnyOfTypes(fileStatus, 128)) {
			status.Private.add(fixedPath);
		} else if (ChangeCategory.isInAddedCategory(fileStatus)) {
			status.Added.add(fixedPath);
		} else if (ChangeTypes.containsAnyOfTypes(fileStatus, 64)) {
			status.Changed.add(fixedPath);
		} else if(ChangeTypes.containsAnyOfTypes(fileStatus, 8)) {
			status.CheckedOut.add(fixedPath);
		}
		else if(ChangeTypes.containsAnyOfTypes(fileStatus, 4)) {
			// Both masks 4 and 512 feed the Moved list. Likewise, masks 2 and 256 below both feed
			// Deleted.
			status.Moved.add(fixedPath);
		} else if(ChangeTypes.containsAnyOfTypes(fileStatus, 512)) {
			status.Moved.add(fixedPath);
		}  else if(ChangeTypes.containsAnyOfTypes(fileStatus, 48)) {
			status.Copied.add(fixedPath);
		} else if(ChangeTypes.containsAnyOfTypes(fileStatus, 2)) {
			status.Deleted.add(fixedPath);
		}  else if(ChangeTypes.containsAnyOfTypes(fileStatus, 256)) {
			status.Deleted.add(fixedPath);
		} else if(ChangeTypes.containsAnyOfTypes(fileStatus, 8192)) {
			status.Unknown.add(fixedPath);
		}
	}

	@NotNull
	private static String fixUpperCaseDriveLetter(@NotNull final String path) {
		// Only paths of the form "X:\..." are changed. "c:/x", relative paths and Unix paths are
		// returned as they are.
		if (!isWindowsAbsolutePath(path)) {
			return path;
		}

		return path.substring(0, 1).toUpperCase() + path.substring(1);
	}

	private static boolean isWindowsAbsolutePath(@NotNull final String path) {
		return path.length() >= 3
				&& path.charAt(1) == ':'
				&& path.charAt(2) == '\\';
	}

	/**
	 * One string list per category, all created empty. Add merges another status by appending each
	 * of its lists to the matching list here.
	 */
	private class ProjectStatus {
		List<String> Changed;
		List<String> CheckedOut;
		List<String> Ignored;
		List<String> Added;
		List<String> Private;
		List<String> Moved;
		List<String> Copied;
		List<String> Deleted;
		List<String> Unknown;

		ProjectStatus() {
			Changed = new ArrayList<String>();
			CheckedOut = new ArrayList<String>();
			Ignored = new ArrayList<String>();
			Added = new ArrayList<String>();
			Private = new ArrayList<String>();
			Moved = new ArrayList<String>();
			Copied = new ArrayList<String>();
			Deleted = new ArrayList<String>();
			Unknown = new ArrayList<String>();
		}

		void Add(final ProjectStatus status) {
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

	private void addIgnoredFiles(@NotNull final ChangelistBuilder builder,
								 @NotNull final ProjectStatus projectStatus) {
		for (String path : projectStatus.Ignored) {
			builder.processIgnoredFile(VcsUtil.getFilePath(path));
			LOG.debug("Processing Ignored: " + path);
		}
	}

	/**
	 * Private paths are reported as unversioned by FilePath directly, unlike Unknown paths, which
	 * must resolve to a VirtualFile.
	 */
	private void addPrivateFiles(@NotNull final ChangelistBuilder builder,
							   @NotNull final ProjectStatus projectStatus) {
		for (String path : projectStatus.Private) {
			builder.processUnversionedFile(VcsUtil.getFilePath(path));
			LOG.debug("Processing unversioned: " + path);
		}
	}

	private void addAddedFiles(@NotNull final ChangelistBuilder builder,
							   @NotNull final ProjectStatus projectStatus) {
		for (String path : projectStatus.Added) {
			// An added file has only an after revision, so the Change gets a null before revision.
			ContentRevision afterRevision = PlasticContentRevision.createRevision(path);
			builder.processChange(
					new Change(null, afterRevision, FileStatus.ADDED), mPlasticVcs.getKeyInstanceMethod());
			LOG.debug("Processing added: " + path);
		}
	}

	private void addDeletedFiles(@NotNull final ChangelistBuilder builder,
								 @NotNull final ProjectStatus projectStatus) {
		for (String path : projectStatus.Deleted) {
			// A deleted file has only the parent revision as its before side, with a null after
			// revision. The same path is passed as both path arguments.
			ContentRevision beforeRevision =
					PlasticContentRevision.createParentRevision(mPlasticVcs.getProject(), path, path, null);

			builder.processChange(
					new Change(
							beforeRevision,
							null,
							FileStatus.DELETED),
					mPlasticVcs.getKeyInstanceMethod());
			LOG.debug("Processing deleted: " + path);
		}
	}

	private void addChangedFiles(@NotNull final ChangelistBuilder builder,
								 @NotNull final ProjectStatus projectStatus) {
		// Checked-out paths are collected into a set, paths also in Added are removed, and then
		// Changed, Moved and Copied are added. The removal happens before the other lists are
		// merged, so it filters only CheckedOut. For example, CheckedOut {a, b}, Added {b} and
		// Changed {c} give {a, c}. The set reports each path at most once.
		Set<String> allChanged = new HashSet<String>(projectStatus.CheckedOut);
		allChanged.removeAll(projectStatus.Added);
		allChanged.addAll(projectStatus.Changed);
		allChanged.addAll(projectStatus.Moved);
		allChanged.addAll(projectStatus.Copied);
		// Moved and copied paths are also reported as MODIFIED. Each path pairs its parent
		// revision (before) with its current revision (after).
		for (String path : allChanged) {
			ContentRevision beforeRevision =
					PlasticContentRevision.createParentRevision(mPlasticVcs.getProject(), path, path, null);
			ContentRevision afterRevision =
					PlasticContentRevision.createRevision(path);
			Change ch = new Change(
					beforeRevision, afterRevision,
					FileStatus.MODIFIED);
			builder.processChange(ch, mPlasticVcs.getKeyInstanceMethod());
			LOG.debug("Processing changed: " + path);
			LOG.debug("Change: " + ch);
			LOG.debug("Before: " + beforeRevision);
			LOG.debug("After: " + afterRevision);
		}
	}
}
