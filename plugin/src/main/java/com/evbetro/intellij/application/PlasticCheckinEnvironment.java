/*
 * Connects Plastic check-in to the IDE commit flow. The commit methods reduce each change to one
 * local file and pass the whole set to a single CheckinOperation, whose collected errors become
 * the result list. Missing files go to a DeleteHandler and unversioned files go to ActionAdd, both
 * using the project of the shared PlasticVcs instance. The environment asks for a refresh after
 * every commit and does not keep the change list afterwards.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.ActionAdd;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.CheckinOperation;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticCheckinEnvironment implements CheckinEnvironment {

    PlasticCheckinEnvironment(PlasticVcs vcs) {
        mPlasticVcs = vcs;
    }

    @Override
    public boolean isRefreshAfterCommitNeeded() {
        return true;
    }

    @Nullable
    @Override
    public RefreshableOnComponent createAdditionalOptionsPanel(CheckinProjectPanel panel, PairConsumer<Object, Object> additionalDataConsumer) {
        // Each commit dialog gets a new options panel bound to the same PlasticVcs;
        // additionalDataConsumer is not used.
        return new CheckinOptionsPanel(panel, mPlasticVcs );
    }

    @Nullable
    @Override
    public String getDefaultMessageFor(FilePath[] filesToCheckin) {
        // No default commit message is proposed for any set of files.
        return null;
    }

    @Nullable
    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    public String getCheckinOperationName() {
        return Localization.bind("operation.name.submit");
    }

    @Nullable
    @Override
    public List<VcsException> commit(@NotNull List<? extends Change> changes,
                                     @NotNull @NlsSafe String preparedComment) {
        // The short form delegates with a new, empty CommitContext and a null feedback set; the
        // long form reads neither of them.
        return commit(changes, preparedComment, new CommitContext(), null);
    }

    @Nullable
    @Override
    public List<VcsException> commit(@NotNull List<? extends Change> changes,
                                     @NotNull @NlsSafe String commitMessage,
                                     @NotNull CommitContext commitContext,
                                     @NotNull Set<? super @NlsContexts.DetailedDescription String> feedback) {
        List<File> paths = new ArrayList<File>();
        // Each change contributes the file of its after revision, or of its before revision when
        // there is no after revision (a deletion). A rename therefore commits only the new path,
        // and a change with neither revision is dropped.
        for (Change change : changes) {
            ContentRevision contentRevision = change.getAfterRevision();
            if ( contentRevision == null )
                contentRevision = change.getBeforeRevision();
            if ( contentRevision == null )
                continue;
            paths.add( contentRevision.getFile().getIOFile() );
        }

        // If no change produced a path, an empty error list comes back without running any
        // operation.
        return doCommit(paths, commitMessage);
    }

    @Override
    public List<VcsException> scheduleMissingFileForDeletion(@NotNull List<? extends FilePath> files) {
        // All files go into one handler before a single execute call, so a failure is reported as
        // one exception rather than one per file.
        DeleteHandler handler = new DeleteHandler(mPlasticVcs.getProject());

        for(FilePath filePath:files) {
            handler.processFile(filePath.getIOFile());
        }

        try {
            handler.execute();
        } catch (VcsException ex) {
            // The single exception is wrapped in a one-element list; on success the immutable
            // empty list is returned.
            ArrayList<VcsException> result = new ArrayList<VcsException>();
            result.add(ex);
            return result;
        }

        return Collections.emptyList();
    }

    @Override
    @Nullable
    public List<VcsException> scheduleUnversionedFilesForAddition(
            @NotNull List<? extends VirtualFile> files ) {
        // ActionAdd handles the files itself, and this method always returns an empty list, so no
        // add failure reaches the caller through the result.
        ActionAdd add = new ActionAdd();
        add.processFiles(mPlasticVcs.getProject(), files.toArray(new VirtualFile[0]));
        return Collections.emptyList();
    }

    @Override
    public boolean keepChangeListAfterCommit(ChangeList changeList) {
        // Returning false lets the IDE drop the change list once the commit is done.
        return false;
    }

    private List<VcsException> doCommit( @NotNull List<File> paths, String comment ) {
        ArrayList<VcsException> errors = new ArrayList<VcsException>();

        if ( !paths.isEmpty() ) {
            // All paths go into one array, so every file is checked in by one operation with the
            // same comment.
            CheckinOperation ciOp = new CheckinOperation(
                    mPlasticVcs.getProject(), paths.toArray( new File[paths.size()] ), comment, false);
            ciOp.executeOrLog( mPlasticVcs.getProject(), true, false);
            // Errors gathered by the operation are copied into the result; an empty list means the
            // check-in succeeded.
            errors.addAll(ciOp.getAllErrors());
        }

        return errors;
    }

    /**
     * Shared VCS instance that supplies the project for every operation started here.
     */
    private final PlasticVcs mPlasticVcs;
}
