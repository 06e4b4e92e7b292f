/*
 * Runs an UpdateCommand over the affected files and keeps its UpdateResult for callers to read
 * after execution. It reports no changes of its own.
 */
package com.evbetro.intellij.operations;

import com.evbetro.plastic.commands.UpdateCommand;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/**
 * It just makes an update and saves the result.
 */
public class UpdateOperation extends VcsOperation {

    private UpdateResult mUpdateResult;

    public UpdateOperation() {
        this(null);
    }

    private UpdateOperation(Project ip_Project) {
        super(ip_Project);
        mInfiniteProgress = true;
        mTitleKeyForProgress = "update.operation.title";
        mMessageKeyForProgress = "update.operation.message";

    }

    public UpdateOperation(Project project, VirtualFile[] resources) {
        this(project, getFiles(resources));
    }

    public UpdateOperation(Project project, File[] resources) {
        this(project);
        setAffectedFiles(resources);
    }

    @Override
    protected PlasticCommand createCommand() {
        // No PlasticCommand is built; internalExecute drives UpdateCommand directly.
        return null;
    }

    @Override
    protected void internalExecute() throws PlasticException {
        // This operation is passed to the UpdateCommand so it receives the command's callbacks
        // during the update.
        UpdateCommand update = new UpdateCommand(getAffectedFiles(), this);
        update.execute();
        mUpdateResult = update.getUpdateResult();
    }

    /**
     * Null until internalExecute has finished without throwing.
     */
    public UpdateResult getUpdateResult() {
        return mUpdateResult;
    }

    public Change[] getChanges() {
        return new Change[0];
    }
}
