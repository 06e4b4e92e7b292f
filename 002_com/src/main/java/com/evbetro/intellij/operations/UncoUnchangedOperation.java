/*
 * Queues a command with code 36 over a set of files in a given working directory, adding "-R" when
 * asked to recurse. It is skipped when the Plastic VCS is not enabled for the project. Each path
 * reported as successful is recorded in mUncoPaths.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UncoUnchangedOperation extends VcsOperation {
    private String mExecutionDir;
    private boolean mbRecursive;


    /**
     * The no-argument form passes a null project and only sets up the progress title and message
     * keys.
     */
    public UncoUnchangedOperation() {
        this(null);
    }

    private UncoUnchangedOperation(Project ip_Project) {
        super(ip_Project);
        mInfiniteProgress = true;
        mTitleKeyForProgress = "uncounchanged.operation.title";
        mMessageKeyForProgress = "uncounchanged.operation.message";
    }

    public UncoUnchangedOperation(Project project,
                                  File executionDir, File[] resources) {
        this(project, executionDir, resources, false);

    }

    public UncoUnchangedOperation(Project project,  File executionDir, File[] resources, boolean bRecursive) {
        this(project);
        setAffectedFiles(resources);
        // executionDir must not be null, since its path is read here right away.
        mExecutionDir = executionDir.getPath();
        mbRecursive = bRecursive;
    }

    @Override
    protected PlasticCommand createCommand() {
        ArrayList<String> cmdParams = new ArrayList<String>();
        if (mbRecursive)
            cmdParams.add("-R");

        // The command runs from mExecutionDir, with the affected files as its targets.
        PlasticCommand cmd = new PlasticCommand(36,
                mExecutionDir,getAffectedFiles(),
                cmdParams.toArray(new String[cmdParams.size()]));
        cmd.setBlockExecution(true);
        // With this operation as notifier, every per-path success reaches the Success override
        // below.
        cmd.setNotifier(this);
        return cmd;
    }

    public Change[] getChanges() {
        return null;
    }


    @Override
    public void executeOrLog(final Project project, boolean bWithProgress, boolean bCanBeCanceled) {
        // Returns without running anything when the VCS is disabled, so no progress is shown
        // either.
        if (!PlasticVcs.getInstance(project).isEnabled())
            return;

        if (bWithProgress) {
            // Whether the progress display can be cancelled is passed through from the caller.
            executeWithProgress(bCanBeCanceled);
        } else {
            execute();
        }
    }


    @Override
    protected void internalExecute() throws PlasticException {
        PlasticShell.execute(getCommand());
    }


    @Override
    public void Success(File path, int returnValue) {
        // The path is recorded before the base class handles the success.
        mUncoPaths.add(path.getPath());
        super.Success(path, returnValue);
    }

    private List<String> mUncoPaths = new ArrayList<>();

}
