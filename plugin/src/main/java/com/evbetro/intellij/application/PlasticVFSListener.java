/*
 * Mirrors IntelliJ virtual file system changes inside a Plastic SCM workspace as Plastic
 * operations. prepareChange hands the whole event batch to both phases of a ChangeApplier. Before
 * the VFS applies the batch, moves and renames are forwarded while the old path still resolves.
 * After it applies, creations and deletions become background tasks, and writable or content
 * changes clear cached PlasticFile data. Every branch first filters files through isValidFile and
 * reads the Plastic status through getFileStatus. It then uses the block handlers when PlasticVcs
 * is enabled, or per-file paths otherwise.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.AddOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener listening VFS changes. Adds, deletes, moves and renames of files inside a Plastic SCM
 * workspace are forwarded to Plastic SCM.
 */
public class PlasticVFSListener implements AsyncFileListener {
	/**
	 * Receives errors from status lookups and moved-change queries; these are logged rather than
	 * shown to the user.
	 */
	private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");
	private final Project project;

	public PlasticVFSListener(Project project) { this.project = project; }

	@Nullable
	@Override
	public ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {
		// Both phases receive the same list: before handles move and rename events, after handles
		// create, delete, property and content events.
		return new ChangeApplier() {
			@Override
			public void beforeVfsChange() { before(events); }

			@Override
			public void afterVfsChange() { after(events); }
		};
	}

	/**
	 * Runs before the VFS applies the batch, so the old path can still be resolved to a
	 * VirtualFile for the status check in performMoveRename.
	 */
	public void before(@NotNull List<? extends VFileEvent> events) {
		for (VFileEvent event: events) {
			VirtualFile file = event.getFile();

			if (!isValidFile(file)) continue;

			if (event instanceof VFileMoveEvent) {
				VFileMoveEvent moveEvent = (VFileMoveEvent) event;
				performMoveRename(moveEvent.getOldPath(), moveEvent.getNewPath());
			} else if (event instanceof VFilePropertyChangeEvent) {
				VFilePropertyChangeEvent propEvent = (VFilePropertyChangeEvent) event;
				// Only name changes are treated as renames; any other property change is ignored
				// in this phase.
				if (propEvent.getPropertyName().equals(VirtualFile.PROP_NAME))
					performMoveRename(propEvent.getOldPath(), propEvent.getNewPath());
			}
		}
	}

	public void after(@NotNull List<? extends VFileEvent> events) {
		for (VFileEvent event: events) {
			VirtualFile file = event.getFile();

			if (!isValidFile(file)) continue;

			if (event instanceof VFileCreateEvent) {
				performAdding(file, event.isFromRefresh());
			} else if (event instanceof VFileDeleteEvent) {
				performDeletion(file, event.isFromRefresh());
			} else if (event instanceof VFilePropertyChangeEvent) {
				VFilePropertyChangeEvent changeEvent = (VFilePropertyChangeEvent)event;
				// Only refresh-originated writable changes matter here; an old value of false
				// means the file was read-only, so its cached data gets cleared.
				if (changeEvent.getPropertyName().equals(VirtualFile.PROP_WRITABLE) && changeEvent.isFromRefresh())
					refreshUserData(file, (Boolean)changeEvent.getOldValue());
			} else if (event instanceof VFileContentChangeEvent) {
				VFileContentChangeEvent changeEvent = (VFileContentChangeEvent)event;
				// Content changes made inside the IDE pass true and keep the cache, while
				// refresh-originated ones pass false and clear it.
				refreshUserData(file, !changeEvent.isFromRefresh());
			}
		}
	}

	private void performAdding(VirtualFile vFile, boolean isFromRefresh) {
		PlasticFile pFile = PlasticFile.create(vFile);

		// The add condition is checked inside the background task: the status must be known, and
		// the file must be neither controlled nor ignored.
		checkFileMovement(pFile, isFromRefresh, () -> {
			FStat status = getFileStatus(pFile);
			return status != null && !status.isControlled() && !status.isIgnored();
		}, () -> {
			waitInOfflineMode();
			executeAdd(vFile);
		});
	}

	private void performDeletion(VirtualFile vFile, boolean isFromRefresh) {
		PlasticFile pFile = PlasticFile.create(vFile);

		// Only known, controlled, non-ignored files are deleted in Plastic; anything else is left
		// to the file system alone.
		checkFileMovement(pFile, isFromRefresh, () -> {
			FStat status = getFileStatus(pFile);
			return status != null && status.isControlled() && !status.isIgnored();
		}, () -> {
			// The enabled check happens when the task runs, not when the event arrives.
			if (PlasticVcs.getInstance(project).isEnabled()) {
				executeBlockDelete(vFile.getPath());
			} else {
				executeSingleDeleteOperations(vFile);
			}
		});
	}

	private void performMoveRename(String movedOldFilePath, String movedNewFilePath) {
		VirtualFile vOldFile = VcsUtil.getVirtualFile(movedOldFilePath);

		// An old path that no longer resolves to a VirtualFile produces no Plastic operation.
		if (vOldFile == null) return;

		PlasticFile pFile = PlasticFile.create(vOldFile);
		FStat status = getFileStatus(pFile);
		// Moves of files whose status is unknown or uncontrolled are not forwarded.
		if (status == null || !status.isControlled()) return;

		if (PlasticVcs.getInstance(project).isEnabled()) {
			executeBlockMove(movedOldFilePath, movedNewFilePath);
		} else {
			executeSingleMoveOperations(movedOldFilePath, movedNewFilePath);
		}
	}

	private void refreshUserData(VirtualFile file, boolean wasWritable) {
		if (!wasWritable) {
			// invalidate user data stored in VirtualFile when the file was read-only
			file.putUserData(PlasticFile.KEY, null);
		}
	}

	private void executeAdd(VirtualFile vFile) {
		AddOperation addOperation = new AddOperation(project, new VirtualFile[] { vFile }, true);

		addOperation.executeOrLog(project, true, false);

		// Errors are collected by the operation and shown only after it has returned.
		if (addOperation.hasErrors()) {
			addOperation.ShowErrorMessages();
		}
	}

	private void executeBlockDelete(String filePath) {
		try {
			// The handler first gathers the file and then runs as one call; a VcsException becomes
			// an error dialog rather than propagating.
			DeleteHandler handler = new DeleteHandler(project);
			handler.processFile(new File(filePath));
			handler.execute();
		} catch (VcsException ex) {
			AbstractVcsHelper.getInstance(project).showError(ex, Localization.bind("dialog.title.plastic"));
		}
	}

	private void executeSingleDeleteOperations(VirtualFile vFile) {
		// When Plastic VCS is not enabled, directories are refused and single files use the same
		// handler. The path is gone by now, so the kind comes from the deleted virtual file.
		if (vFile.isDirectory()) {
			AbstractVcsHelper.getInstance(project).showError(
					new VcsException(Localization.bind("delete.directories.offline")),
					Localization.bind("dialog.title.plastic"));
		} else {
			executeBlockDelete(vFile.getPath());
		}
	}

	private void executeBlockMove(String movedOldFilePath, String movedNewFilePath) {
		try {
			File oldFile = new File(movedOldFilePath);
			File newFile = new File(movedNewFilePath);
			MoveRenameHandler handler = new MoveRenameHandler(project);
			// The new path is split into its parent and name, e.g. /ws/a/x.txt moved to
			// /ws/b/y.txt gives parent /ws/b and name y.txt.
			handler.onFileRenamedOrMoved(oldFile, newFile.getParent(), newFile.getName());
			handler.execute();
		} catch (VcsException ex) {
			AbstractVcsHelper.getInstance(project).showError(ex, Localization.bind("dialog.title.plastic"));
		}
	}

	private void executeSingleMoveOperations(String movedOldFilePath, String movedNewFilePath) {
		// if it's directory and we try to rename it on the controlled structure show a warning dialog
		if (Files.isDirectory(Paths.get(movedOldFilePath))) {
			AbstractVcsHelper.getInstance(project).showError(
					new VcsException("Rename or move directories is not supported in offline mode. Please, undo " +
							"this change and try it again when connect to the Plastic SCM server"),
					Localization.bind("dialog.title.plastic"));
		} else {
			executeBlockMove(movedOldFilePath, movedNewFilePath);
		}
	}

	private void waitInOfflineMode() {
		if (!PlasticVcs.getInstance(project).isEnabled()) {
			// In offline mode, wait a moment before adding the file.
			try {
				// The 500 ms pause is taken only when PlasticVcs is not enabled.
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Test if a file is valid for processing. It should be inside a real file system, within a Plastic SCM
	 * workspace.
	 * @param file The file to check
	 * @return <code>true</code> if the file is valid for processing, <code>false</code> otherwise.
	 */
	private boolean isValidFile(VirtualFile file) {
		// Besides null, non-local files and files outside the Plastic root, this rejects anything
		// inside the workspace's own Plastic folder, so those changes are never forwarded.
		return file != null && file.isInLocalFileSystem() && PlasticManager.getInstance(project).isUnderPlasticRoot(file) &&
				!PlasticManager.getInstance(project).isUnderWorkspacePlasticFolder(file);
	}

	private FStat getFileStatus(PlasticFile pFile) {
		// Any exception during the lookup is logged and yields null, and every caller treats null
		// as a reason to do nothing.
		FStat result = null;
		try {
			result = pFile.getFstat(project);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		return result;
	}

	private void checkFileMovement(PlasticFile pFile, boolean isFromRefresh,
								   BooleanSupplier canBeRunCallback, Runnable onResult) {
		Task.Backgroundable task = new Task.Backgroundable(project,
				Localization.bind("update.operation.message")) {
			@Override
			public void run(@NotNull ProgressIndicator indicator) {
				// When the precondition fails, the return comes before the try, so the parent
				// folder is not marked dirty either.
				if (!canBeRunCallback.getAsBoolean()) return;

				try {
					// IDE-originated events always run the action; refresh events run it only when
					// getMovedChangeInfo returns an empty result.
					if (!isFromRefresh || pFile.getMovedChangeInfo(project).isEmpty()) {
						onResult.run();
					}
				} catch (VcsException e) {
					LOG.error(e.getMessage());
				} finally {
					// Runs even after a VcsException, so the change view is refreshed whenever the
					// precondition passed.
					refreshParentFolder(pFile);
				}
			}
		};
		// The task is handed to PlasticVcs for scheduling, so event handling does not wait for it.
		PlasticVcs.getInstance(project).runTask(task);
	}

	private void refreshParentFolder(PlasticFile pFile) {
		// The dirty-scope marking is queued for the application thread instead of running on the
		// background task's thread.
		ApplicationManager.getApplication().invokeLater(() -> {
			VirtualFile parentFile = pFile.getVirtualFile().getParent();
			// A file with no parent gets no refresh.
			if (parentFile != null && parentFile.isDirectory()) {
				VcsDirtyScopeManager.getInstance(project).dirDirtyRecursively(parentFile);
			}
		});
	}
}
