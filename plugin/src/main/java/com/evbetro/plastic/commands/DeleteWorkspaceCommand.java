/*
 * Deletes a workspace by building a wk:name@machine spec from its WorkspaceInfo. The command runs
 * without an execution path, through the static PlasticShell or a supplied PlasticEphemeralShell.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

public class DeleteWorkspaceCommand {
    WorkspaceInfo mWorkspaceInfo;

    public DeleteWorkspaceCommand(WorkspaceInfo info) {
        mWorkspaceInfo = info;
    }

    public void execute() throws PlasticException {
        execute(null);
    }

    public void execute(PlasticEphemeralShell shell) throws PlasticException {
        // For example, name "dev" on machine "pc1" gives "wk:dev@pc1".
        String parameter =
                String.format("wk:%s@%s",
                mWorkspaceInfo.getName(),
                mWorkspaceInfo.getClientMachine());

        PlasticCommand cmd = new PlasticCommand(
            44,
            new String[] {parameter});

        // A null shell means the static PlasticShell runs the command.
        if (shell == null) {
            PlasticShell.execute(cmd);
            return;
        }

        shell.execute(cmd);
    }
}
