/*
 * Reverts changes without a server by writing each change's before-revision content back into the
 * file. Each revert also logs an UndoChangesOperation for later replay and marks the file dirty.
 * The write runs inside a write action, deferred to the event thread except in unit test mode, and
 * the file is then made read-only. Per-change failures are collected in the exceptions list while
 * the loop moves on, and rollbackMissingFileDeletion always throws.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.UndoChangesOperation;
import com.evbetro.intellij.operations.VcsOperationLog;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.rollback.DefaultRollbackEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticOfflineRollbackEnvironment extends DefaultRollbackEnvironment {

    public PlasticOfflineRollbackEnvironment(Project project) {
        mProject = project;
    }

    @Override
    public String getRollbackOperationName() {
        return "Rollback";
    }

    @Override
    public void rollbackChanges(
            final List<? extends Change> changes,
            final List<VcsException> exceptions,
            @NotNull final RollbackProgressListener listener) {
        // Progress is determinate, and listener.accept reports each change before it is processed.
        listener.determinate();
        for (Change change : changes) {
            listener.accept(change);
            final ContentRevision beforeRevision = change.getBeforeRevision();
            // An added file has no before revision, so there is no earlier content to restore.
            if (beforeRevision == null) {
                exceptions.add(new VcsException(
                        "Cannot revert file because original content is not available offline"));
                continue;
            }

            try {
                final String content = beforeRevision.getContent();
                final ContentRevision afterRevision = change.getAfterRevision();

                final VirtualFile file;
                // For a rename or move, the old content is written into the file at its new
                // location and the file is not moved back; for example, renaming a.txt to b.txt
                // leaves b.txt holding a.txt's old text.
                if ((afterRevision != null) &&
                        ((!afterRevision.getFile().equals(beforeRevision.getFile())))) {
                    file = afterRevision.getFile().getVirtualFile();
                } else {
                    file = beforeRevision.getFile().getVirtualFile();
                }

                // A null content, or a path with no virtual file, produces an error for this
                // change only.
                if ((content == null) || (file == null)) {
                    exceptions.add(new VcsException("Cannot revert file " +
                            beforeRevision.getFile() + ": original content is not available offline"));
                    continue;
                }

                // The undo is logged and the file marked dirty before the write, which may run
                // later; a failed write does not remove the log entry.
                VcsOperationLog.getInstance(mProject).addToLog(
                        new UndoChangesOperation(mProject, new VirtualFile[]{ file }));

                PlasticFile.setDirty(mProject, file);

                Runnable r = new Runnable() {
                    public void run() {
                        ApplicationManager.getApplication().runWriteAction(new Runnable() {
                            public void run() {
                                // With invokeLater the project may have been disposed by the time
                                // this runs.
                                if(mProject.isDisposed())
                                    return;

                                try {
                                    // The cast requires the file to be a NewVirtualFile.
                                    VfsUtil.saveText(file, content);
                                    ((NewVirtualFile) file).setWritable(false);
                                } catch (IOException ex) {
                                    // Write errors are shown in a dialog rather than added to
                                    // exceptions, because a deferred write runs after
                                    // rollbackChanges has returned.
                                    AbstractVcsHelper.getInstance(mProject)
                                            .showError(new VcsException(ex),
                                                    "Plastic SCM");
                                }
                            }
                        });
                    }
                };

                // In unit test mode the write happens synchronously, so the file content is
                // updated before rollbackChanges returns.
                if (ApplicationManager.getApplication().isUnitTestMode()) {
                    r.run();
                } else {
                    ApplicationManager.getApplication().invokeLater(r);
                }
            }
            catch (VcsException ex) {
                // A failure from getContent is recorded, and the loop goes on with the next
                // change.
                exceptions.add(ex);
            }
        }
    }

    @Override
    public void rollbackMissingFileDeletion(List<? extends FilePath> files,
                                            List<? super VcsException> exceptions,
                                            RollbackProgressListener listener) {
        throw new UnsupportedOperationException();
    }

    private final Project mProject;
}
