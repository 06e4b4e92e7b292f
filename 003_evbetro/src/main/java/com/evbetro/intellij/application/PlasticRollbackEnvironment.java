/*
 * Rolls back changes by collecting the affected files as java.io.File objects and running an
 * UndoChangesOperation on all of them together. Rolling back an unchanged file runs an
 * UncoUnchangedOperation for that one file in a background task and shows its errors in a dialog.
 * Rolling back a missing file's deletion is reported as an exception rather than carried out.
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

    public PlasticRollbackEnvironment(Project project) {
        mProject = project;
    }

    public String getRollbackOperationName() {
        return "Rollback";
    }

    public void rollbackChanges(List<? extends Change> changes,
                                List<VcsException> vcsExceptions,
                                @NotNull RollbackProgressListener listener) {
        // Progress is indeterminate because the undo runs as one operation with no per-file steps.
        listener.indeterminate();

        List<File> affectedFiles = new ArrayList<File>();
        for(Change change : changes) {
            // The after revision is preferred, so a move from a to b reverts b. A deletion has
            // only a before revision, and a change with neither revision is skipped.
            ContentRevision revision = change.getAfterRevision();

            if (revision == null)
                revision = change.getBeforeRevision();

            if (revision == null)
                continue;

            affectedFiles.add(revision.getFile().getIOFile());
        }

        revertFiles(affectedFiles);
    }

    public void rollbackMissingFileDeletion(List<? extends FilePath> files,
                                            List<? super VcsException> exceptions,
                                            RollbackProgressListener listener) {
        // Each call adds one exception, however many files are passed.
        exceptions.add(
                new VcsException("Rollback missing file deletion is not implemented"));
    }

    public void rollbackModifiedWithoutCheckout(List<? extends VirtualFile> files,
                                                List<? super VcsException> exceptions,
                                                RollbackProgressListener listener) {
        listener.indeterminate();
        List<File> result = new ArrayList<File>();
        // Files are identified by their VFS path string, turned into java.io.File.
        for(VirtualFile virtualFile : files)
            result.add(new File(virtualFile.getPath()));

        revertFiles(result);
    }

    public void rollbackIfUnchanged(final VirtualFile file) {
        Task.Backgroundable rollbackTask =
                new Task.Backgroundable(mProject, "Rolling back unchanged file") {
                    public void run(@NotNull ProgressIndicator indicator) {
                        VirtualFile vParent = file.getParent();
                        // A file with no parent, such as a filesystem root, is left untouched.
                        if (vParent == null)
                            return;

                        File parent = new File(vParent.getPath());
                        File ioFile = new File(file.getPath());
                        // The operation gets the parent directory together with a single-element
                        // array holding the file.
                        UncoUnchangedOperation uncoUnchanged =
                                new UncoUnchangedOperation(mProject, parent, new File[] { ioFile });
                        uncoUnchanged.executeOrLog(mProject, false, false);

                        // Errors are read after the operation has run and are shown under a
                        // localized dialog title.
                        AbstractVcsHelper.getInstance(mProject)
                                .showErrors(
                                        uncoUnchanged.getAllErrors(),
                                        Localization.bind("dialog.title.plastic"));
                    }
                };
        // The task is started through PlasticVcs rather than directly.
        PlasticVcs.getInstance(mProject).runTask(rollbackTask);
    }

    private void revertFiles(List<File> filesToRevert) {
        File[] fileArray = filesToRevert.toArray(new File[filesToRevert.size()]);
        UndoChangesOperation unco = new UndoChangesOperation(mProject, fileArray);
        unco.executeOrLog(mProject, false, false);
    }

    private final Project mProject;
}
