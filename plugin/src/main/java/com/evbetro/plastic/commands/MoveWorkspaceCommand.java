/*
 * Builds the workspace spec from the name and the client machine, then runs one command from the
 * workspace's client path with the spec and the destination as its two parameters.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

/**
 * Moves a workspace, named wk:name@machine, to a new path. It runs from the parent of the
 * workspace.
 */
public class MoveWorkspaceCommand
{
    public MoveWorkspaceCommand(WorkspaceInfo workspaceInfo, String destination)
    {
        mWorkspaceInfo = workspaceInfo;
        mDestination = destination;
    }

    public void execute() throws PlasticException
    {
        // For example, name ws1 on machine host1 gives wk:ws1@host1.
        String workspaceSpec = String.format("wk:%s@%s",
                mWorkspaceInfo.getName(),
                mWorkspaceInfo.getClientMachine());

        PlasticShell.execute(new PlasticCommand(
                37,
                mWorkspaceInfo.getClientPath(),
                new String[] {workspaceSpec, mDestination}));
    }

    private WorkspaceInfo mWorkspaceInfo;
    private String mDestination;
}
