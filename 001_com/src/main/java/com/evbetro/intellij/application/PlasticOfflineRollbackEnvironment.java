/*
 * Rolls changes back locally by writing each change's before-revision content into the file,
 * logging an UndoChangesOperation for it in the project's VcsOperationLog and marking it dirty.
 * Problems are added to the exceptions list per change, so one failing change does not stop the
 * others. The file write is deferred to the event thread inside a write action, except in unit
 * test mode where it runs at once.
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
    private final Project mProject;

    public PlasticOfflineRollbackEnvironment(Project project) {
        mProject = project;
    }

    @Override
    public String getRollbackOperationName() {
        return "Rollback";
    }

    @Override
    public void rollbackChanges(List<Change> changes, List<VcsException> exceptions, @NotNull RollbackProgressListener listener) {
        // Progress is determinate because the listener accepts each change as it is processed.
        listener.determinate();
        for (Change change : changes) {
            listener.accept(change);
            final ContentRevision beforeRevision = change.getBeforeRevision();
            // A change with no before revision, such as an added file, cannot be restored offline.
            // It is reported and skipped, and the remaining changes are still processed.
            if (beforeRevision == null) {
                exceptions.add(new VcsException("Cannot revert file because original content is not available offline"));
                continue;
            }

            try {
                final String content = beforeRevision.getContent();
                final VirtualFile file;
                final ContentRevision afterRevision = change.getAfterRevision();
                // For a moved or renamed change the old content goes to the new location: if a.txt
                // was renamed to b.txt, the before content of a.txt is written into b.txt.
                if (afterRevision != null && !afterRevision.getFile().equals(beforeRevision.getFile())) {
                    file = afterRevision.getFile().getVirtualFile();
                }
                else {
                    file = beforeRevision.getFile().getVirtualFile();
                }

                // A missing content or a missing virtual file also skips this change only.
                if (content == null || file == null) {
                    exceptions.add(
                        new VcsException("Cannot revert file " + beforeRevision.getFile() + ": original content is not available offline"));
                    continue;
                }

                // Logging and marking dirty happen right away, before the deferred write has run.
                VcsOperationLog.getInstance(mProject).addToLog(new UndoChangesOperation(mProject, new VirtualFile[] { file }));
                PlasticFile.setDirty(mProject, file);
                final Runnable r = new Runnable() {
                    public void run() {
                        ApplicationManager.getApplication().runWriteAction(new Runnable() {
                            public void run() {
                                // The deferred write may run after the project has closed, so it
                                // is skipped then.
                                if (mProject.isDisposed()) {
                                    return;
                                }

                                try {
                                    // After saving, the file is made read-only; the cast requires
                                    // the virtual file to be a NewVirtualFile.
                                    VfsUtil.saveText(file, content);
                                    ((NewVirtualFile) file).setWritable(false);
                                }
                                catch (IOException e) {
                                    // The write runs after rollbackChanges has returned, so an IO
                                    // failure is shown as an error dialog instead of being added
                                    // to the exceptions list.
                                    AbstractVcsHelper.getInstance(mProject).showError(new VcsException(e), "Plastic SCM");
                                }
                            }
                        });
                    }
                };
                // Running synchronously in tests lets the restored content be checked as soon as
                // rollbackChanges returns.
                if (ApplicationManager.getApplication().isUnitTestMode()) {
                    r.run();
                }
                else {
                    ApplicationManager.getApplication().invokeLater(r);
                }
            }
            catch (VcsException ex) {
                // A VcsException, for example from reading the before content, is recorded and the
                // loop continues with the next change.
                exceptions.add(ex);
            }
        }
    }

    public void rollbackMissingFileDeletion(List<FilePath> files, List<VcsException> exceptions, final RollbackProgressListener listener) {
        throw new UnsupportedOperationException();
    }
}
