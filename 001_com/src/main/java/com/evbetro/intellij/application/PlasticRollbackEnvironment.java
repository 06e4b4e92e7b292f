/*
 * Rolls changes back through Plastic by collecting the affected files and reverting them with a
 * single UndoChangesOperation run through executeOrLog. Changed files and files modified without
 * checkout share this path, while rollbackIfUnchanged runs an UncoUnchangedOperation for one file
 * in a background task and shows its errors. Rolling back missing file deletions only records an
 * exception.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UncoUnchangedOperation;
import com.evbetro.intellij.operations.UndoChangesOperation;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticRollbackEnvironment implements RollbackEnvironment {
    private final Project mProject;

    @Override
    public String getRollbackOperationName() {
        return "Rollback";
    }

    public PlasticRollbackEnvironment(final Project project) {
        mProject = project;
    }

    public void rollbackChanges(List<Change> changes,
                                List<VcsException> vcsExceptions,
                                @NotNull final RollbackProgressListener listener) {
        // Progress is indeterminate because all files are reverted by one operation rather than
        // per change.
        listener.indeterminate();

        List<File> affectedFiles = new ArrayList<File>();

        for (Change change : changes) {
            // The after revision path is preferred so moved files are reverted at their current
            // location; a deleted file has only a before revision, and a change with neither is
            // skipped.
            ContentRevision revision = change.getAfterRevision();
            if (revision == null) {
                revision = change.getBeforeRevision();
            }

            if (revision == null)
                continue;

            affectedFiles.add(revision.getFile().getIOFile());
        }

        revertFiles(affectedFiles);
    }

    public void rollbackMissingFileDeletion(List<FilePath> files,
                                            List<VcsException> exceptions,
                                            RollbackProgressListener listener) {
        // Each call records one exception and leaves the files untouched.
        exceptions.add(new VcsException("Rollback missing file deletion is not implemented"));
    }

    public void rollbackModifiedWithoutCheckout(List<VirtualFile> files,
                                                List<VcsException> exceptions,
                                                RollbackProgressListener listener) {
        listener.indeterminate();

        List<File> result = new ArrayList<File>();

        for (VirtualFile virtualFile : files) {
            // Virtual file paths are turned into java.io.File objects so they go through the same
            // revert as changed files.
            result.add(new File(virtualFile.getPath()));
        }

        revertFiles(result);
    }

    private void revertFiles(List<File> filesToRevert) {
        // All files go into one operation, so an empty list still builds and runs an operation
        // with an empty array.
        File[] fileArray = filesToRevert.toArray(new File[filesToRevert.size()]);

        UndoChangesOperation unco = new UndoChangesOperation(mProject, fileArray);
        unco.executeOrLog(mProject, false, false);
    }

    /**
     * The revert runs in a background task handed to PlasticVcs.runTask rather than on the calling
     * thread.
     */
    public void rollbackIfUnchanged(VirtualFile file) {
        final VirtualFile finalFile = file;

        Task.Backgroundable rollbackTask =
                new Task.Backgroundable(mProject, "Rolling back unchanged file") {
                    public void run(@NotNull ProgressIndicator indicator) {
                        VirtualFile vParent = finalFile.getParent();
                        // A file without a parent, such as a file system root, is left alone.
                        if (vParent == null) {
                            return;
                        }

                        File parent = new File(vParent.getPath());
                        File ioFile = new File(finalFile.getPath());

                        UncoUnchangedOperation uncoUnchanged =
                                new UncoUnchangedOperation(mProject, parent, new File[]{ioFile});
                        uncoUnchanged.executeOrLog(mProject, false, false);
                        // Errors collected by the operation are shown after it finishes, under the
                        // localized Plastic dialog title.
                        AbstractVcsHelper.getInstance(mProject).showErrors(
                                uncoUnchanged.getAllErrors(), Localization.bind("dialog.title.plastic"));
                    }
                };

        PlasticVcs.getInstance(mProject).runTask(rollbackTask);
    }
}
