/*
 * Reverts Plastic changes by turning the IDE's change objects into local files and running one
 * undo-changes operation over them. After that, every before and after path is marked dirty so the
 * next change scan rebuilds their state. Files modified without checkout are reverted the same
 * way, but are not marked dirty. A single unchanged file is undone in a background task that shows
 * any errors. Missing-file deletions are not rolled back; the caller only receives an exception.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UncoUnchangedOperation;
import com.evbetro.intellij.operations.UndoChangesOperation;
import com.evbetro.intellij.plastic.PlasticFile;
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
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PlasticRollbackEnvironment implements RollbackEnvironment {
    public PlasticRollbackEnvironment(Project project) {
        mProject = project;
    }

    @NotNull
    @Override
    public String getRollbackOperationName() {
        return "Rollback";
    }

    @Override
    public void rollbackChanges(List<? extends Change> changes,
                                List<VcsException> vcsExceptions,
                                @NotNull RollbackProgressListener listener) {
        // The listener gets no per-file progress, only an indeterminate state.
        listener.indeterminate();
        // The after path is preferred, so a move reverts at its new location and a deletion falls
        // back to its before path; a change with neither revision is dropped.
        List<File> affectedFiles = changes
                .stream()
                .map(this::getAffectedFileFrom)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        revertFiles(affectedFiles);
        // Both sides are marked, so a move refreshes the old path and the new one.
        markChangesAsDirty(changes);
    }

    @Override
    public void rollbackMissingFileDeletion(List<? extends FilePath> files,
                                            List<? super VcsException> exceptions,
                                            RollbackProgressListener listener) {

        // The failure is added to the caller's list instead of being thrown.
        exceptions.add(new VcsException("Rollback missing file deletion is not implemented"));
    }

    @Override
    public void rollbackModifiedWithoutCheckout(List<? extends VirtualFile> files,
                                                List<? super VcsException> exceptions,
                                                RollbackProgressListener listener) {
        listener.indeterminate();

        List<File> result = new ArrayList<>();
        // Paths come straight from the virtual files, with no revision lookup.
        for (VirtualFile virtualFile : files) {
            result.add(new File(virtualFile.getPath()));
        }

        revertFiles(result);
    }

    @Override
    public void rollbackIfUnchanged(VirtualFile file) {
        Task.Backgroundable rollbackTask =
                new Task.Backgroundable(mProject, "Rolling back unchanged file") {
                    public void run(@NotNull ProgressIndicator indicator) {
                        VirtualFile vParent = file.getParent();
                        // A file without a parent, such as a file-system root, is skipped and no
                        // errors are shown.
                        if (vParent == null)
                            return;

                        File parent = new File(vParent.getPath());
                        File ioFile = new File(file.getPath());
                        // The operation gets the parent directory and the file as a one-element
                        // array.
                        final UncoUnchangedOperation uncoUnchanged =
                                new UncoUnchangedOperation(mProject, parent, new File[]{ioFile});
                        uncoUnchanged.executeOrLog(mProject, false, false);

                        final AbstractVcsHelper vcsHelper = AbstractVcsHelper.getInstance(mProject);
                        // Errors collected by the operation are shown after it runs.
                        vcsHelper.showErrors(uncoUnchanged.getAllErrors(), Localization.bind("dialog.title.plastic"));
                    }
                };

        PlasticVcs.getInstance(mProject).runTask(rollbackTask);
    }

    private void revertFiles(final List<File> filesToRevert) {
        // An empty list makes no operation call at all, for example when every change lacked
        // revisions.
        if (filesToRevert.isEmpty())
            return;

        File[] fileArray = filesToRevert.toArray(new File[0]);
        UndoChangesOperation undo = new UndoChangesOperation(mProject, fileArray);
        undo.executeOrLog(mProject, false, false);
    }

    private File getAffectedFileFrom(final Change change){
        ContentRevision revision = change.getAfterRevision();
        if (revision == null)
            revision = change.getBeforeRevision();

        // A null result is filtered out by rollbackChanges before any revert.
        return revision != null ? revision.getFile().getIOFile() : null;
    }

    private void markChangesAsDirty(final List<? extends Change> changes) {
        for(Change change : changes) {
            if (change.getBeforeRevision() != null)
                PlasticFile.setDirty(mProject, change.getBeforeRevision().getFile().getVirtualFile());

            if (change.getAfterRevision() != null)
                PlasticFile.setDirty(mProject, change.getAfterRevision().getFile().getVirtualFile());
        }
    }

    private final Project mProject;
}
