/*
 * Undoes pending changes on a set of files. It stays allowed offline and runs as a two-step
 * command sequence. internalExecute first runs command code 3 on the affected files that still
 * exist on disk, collecting the paths it reports as successful. It then runs command code 4 on
 * those paths plus every affected file. Both steps go on after per-file errors and report to this
 * operation. checkMerge strips the covered files from an older pending add. getChanges reports
 * each file as a NOT_CHANGED entry marked invalid.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UndoChangesOperation extends VcsOperation {
    public UndoChangesOperation() {
        this(null);
    }

    private UndoChangesOperation(Project ip_Project) {
        super(ip_Project);
        mInfiniteProgress = true;
        mTitleKeyForProgress = "unc.operation.title";
        mMessageKeyForProgress = "unc.operation.message";

    }

    public UndoChangesOperation(Project project, VirtualFile[] resources) {
        // VirtualFiles are converted to java.io.File before being stored as affected files.
        this(project, getFiles(resources));
    }

    public UndoChangesOperation(Project project, File[] resources) {
        this(project);
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand() {
        // This single command covers only the second step. internalExecute builds both of its own
        // commands and does not use this one.
        PlasticCommand cmd = new PlasticCommand(4,
                getAffectedFiles(), null);
        cmd.setBlockExecution(true);
        cmd.setCancelOnError(false);
        return cmd;
    }

    @Override
    protected void internalExecute() throws PlasticException {

        // Files missing from disk are left out of the first step only. Example: affected [a.txt
        // present, b.txt deleted] gives step one on a.txt, then step two on a.txt and b.txt.
        Set<File> filesExcludeDeleted = new HashSet<File>();
        for (File file : getAffectedFiles()) {
            if (file.exists()) {
                filesExcludeDeleted.add(file);
            }
        }

        PlasticCommand coCmd = new PlasticCommand(3,
                filesExcludeDeleted.toArray(new File[filesExcludeDeleted.size()]), null);
        coCmd.setBlockExecution(true);
        coCmd.setCancelOnError(false);

        final Set<File> checkedOut = new HashSet<>();
        coCmd.setNotifier(new INotifier() {
            @Override
            public void StartWork(File path) {

            }

            @Override
            public void Success(File path, int returnValue) {
                // Step-one successes are forwarded to this operation, so its notifier sees results
                // from both steps.
                UndoChangesOperation.this.Success(path, returnValue);
                checkedOut.add(path);
            }

            @Override
            public void Error(File path, PlasticException e) {
                // Errors are forwarded, but the failing path is not added to checkedOut; it still
                // reaches step two through the line after the call.
                UndoChangesOperation.this.Error(path, e);
            }
        });

        PlasticShell.execute(coCmd);

        // Every affected file joins the second step whatever step one did. The set keeps paths
        // that appear in both lists from being repeated.
        checkedOut.addAll(Arrays.asList(getAffectedFiles()));

        PlasticCommand uncoCommand = new PlasticCommand(4,
                checkedOut.toArray(new File[checkedOut.size()]), null);
        uncoCommand.setBlockExecution(true);
        uncoCommand.setCancelOnError(false);


        uncoCommand.setNotifier(this);
        PlasticShell.execute(uncoCommand);
    }


    /**
     * An older add loses the files this undo covers, and is dropped when none is left.
     *
     * @param i_olderOp the older operation
     * @return the new operation or null
     */
    @Override
    public VcsOperation checkMerge(VcsOperation i_olderOp) {

        if (i_olderOp instanceof AddOperation) {
            List<File> added = new ArrayList<File>(Arrays.asList(i_olderOp.getAffectedFiles()));
            // removeAll is true only if at least one file overlapped; otherwise the base class
            // decides. Example: add [a, b] with undo [a] gives add [b], while undo [a, b] gives
            // null.
            if (added.removeAll(Arrays.asList(getAffectedFiles())))
                return added.isEmpty() ? null : new AddOperation(mProject, added.toArray(new File[0]));
        }

        return super.checkMerge(i_olderOp);
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        ArrayList<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();

        for (File f : getAffectedFiles()) {
            FilePath filePath = getFilePath(f);
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            VirtualFile vFile = filePath.getVirtualFile();
            // Files with no virtual file are left out of the result.
            if (vFile != null) {
                PlasticOfflineChange change = new PlasticOfflineChange(filePath.getVirtualFile(),
                        new Change(null, afterRevision, FileStatus.NOT_CHANGED));
                // Each entry has no before revision and NOT_CHANGED status, and is flagged
                // invalid.
                change.setValid(false);
                changes.add(change);
            }

        }
        return changes;

    }

}
