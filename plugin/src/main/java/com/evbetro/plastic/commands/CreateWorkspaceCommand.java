/*
 * Creates a workspace named and placed by the caller, optionally bound to a repository. Every
 * constructor funnels into the one taking a name, a path and a repository string. File paths go
 * through getPath, and a null RepositoryInfo becomes an empty repository name. Execution runs from
 * the workspace path itself, through the static PlasticShell or a supplied PlasticEphemeralShell.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.File;
import java.util.ArrayList;

public class CreateWorkspaceCommand {

    private String mWorkspaceName;
    private String mWorkspacePath;
    private String mRepName;

    public CreateWorkspaceCommand(
        String workspaceName,
        String workspacePath) {
        // The literal "" selects the String overload, not the RepositoryInfo one, so no repository
        // is bound.
        this(workspaceName, workspacePath, "");
    }

    public CreateWorkspaceCommand(
            String workspaceName,
            File workspacePath) {
        this(workspaceName, workspacePath.getPath(), "");
    }

    public CreateWorkspaceCommand(
        String workspaceName,
        File workspacePath,
        RepositoryInfo repInfo) {
        this(workspaceName, workspacePath.getPath(), repInfo);
    }

    public CreateWorkspaceCommand(
        String workspaceName,
        String workspacePath,
        RepositoryInfo repInfo) {
        // A null repInfo maps to "" so that getParameters leaves out --repository.
        this(workspaceName,
             workspacePath,
             repInfo == null ? "" : repInfo.getName());
    }

    public CreateWorkspaceCommand(
        String workspaceName,
        String workspacePath,
        String repNameOrSpec)
    {
        mWorkspaceName = workspaceName;
        mWorkspacePath = workspacePath;
        mRepName = repNameOrSpec;
    }

    public void Execute() throws PlasticException {
        execute(null);
    }

    public void execute(PlasticEphemeralShell shell) throws PlasticException {
        PlasticCommand cmd = new PlasticCommand(
            9,
            mWorkspacePath,
            getParameters());

        // A null shell falls back to the static PlasticShell. Otherwise the supplied ephemeral
        // shell runs the command.
        if (shell == null) {
            PlasticShell.execute(cmd);
            return;
        }

        shell.execute(cmd);
    }

    /**
     * Builds the name, then the path, then an optional repository flag. For example, ("wk1",
     * "/w/wk1", "repo") gives ["wk1", "/w/wk1", "--repository=repo"]. Both null and empty
     * repository names omit the flag.
     */
    private String[] getParameters() {
        ArrayList parameters = new ArrayList();

        parameters.add(mWorkspaceName);
        parameters.add(mWorkspacePath.toString());

        if (mRepName != null && !mRepName.equals("")) {
            parameters.add("--repository=" + mRepName);
        }

        return (String[])parameters.toArray(new String[parameters.size()]);
    }
}
