/*
 * Runs command code 36 on the affected files from a given execution directory, adding "-R" when
 * built as recursive, with this operation receiving the per-file results. executeOrLog does
 * nothing when PlasticVcs is not enabled for the project. Otherwise it runs with or without
 * progress. No offline changes are kept: getChanges() returns null.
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

import org.jetbrains.annotations.NotNull;

public class UncoUnchangedOperation extends VcsOperation
{
    /**
     * Kept as a path string. A null executionDir makes the four-argument constructor throw
     * NullPointerException.
     */
    private String mExecutionDir;
    private boolean mbRecursive;

    public UncoUnchangedOperation()
    {
        this(null);
    }

     private UncoUnchangedOperation(Project project)
    {
        super(project,"uncounchanged.operation.title", "uncounchanged.operation.message");
    }

    /**
     * Defaults to non-recursive.
     */
    public UncoUnchangedOperation(Project project, File executionDir, File[] resources)
    {
        this(project, executionDir, resources, false);
    }

    public UncoUnchangedOperation(Project project, File executionDir, File[] resources, boolean bRecursive)
    {
        this(project);
        setAffectedFiles(resources);
        mExecutionDir = executionDir.getPath();
        mbRecursive = bRecursive;
    }

    protected PlasticCommand createCommand()
    {
        ArrayList<String> cmdParams = new ArrayList<String>();
        if (mbRecursive)
            cmdParams.add("-R");

        // Unlike the other operations here, the command also carries the execution directory.
        PlasticCommand cmd = new PlasticCommand(36, mExecutionDir, getAffectedFiles(),
                                                cmdParams.toArray(new String[0]));
        cmd.setBlockExecution(true);
        cmd.setNotifier(this);
        return cmd;
    }

    public Change[] getChanges(){
        return null;
    }

    public void executeOrLog(Project project, boolean bWithProgress, boolean bCanBeCanceled)
    {
        if (! PlasticVcs.getInstance(project).isEnabled())
            return;
        
        // Only the progress path takes the cancel flag.
        if (bWithProgress) executeWithProgress(bCanBeCanceled);
        else                execute();
    }

    /**
     * Runs the command from getCommand(), inherited from VcsOperation.
     */
    protected void internalExecute() throws PlasticException
    {
        PlasticShell.execute(getCommand());
    }

    public void Success(@NotNull File path, int returnValue)
    {
        super.Success(path, returnValue);
    }

}
