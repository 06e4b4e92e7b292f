/*
 * Reports whether a path lies in a dynamic workspace. It runs a query command on that path and
 * reads the flag from IsDynamicWorkspaceParser.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.CmNotInWorkspaceException;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.IsDynamicWorkspaceParser;

public class IsDynamicWorkspaceCommand {
    public IsDynamicWorkspaceCommand(String path) {
        mPath = path;
    }

    public boolean execute() throws PlasticException {
        // A null shell selects the static PlasticShell.
        return execute(null);
    }

    public boolean execute(PlasticEphemeralShell shell)
            throws PlasticException {

        PlasticCommand cmd =
                new PlasticCommand(
                        77,
                        mPath,
                        new String[] { mPath });

        // A path outside any workspace is answered false instead of throwing. Other
        // PlasticException types still reach the caller.
        try {
            if (shell == null)
                PlasticShell.execute(cmd);
            else
                shell.execute(cmd);
        } catch (CmNotInWorkspaceException cmnife) {
            return false;
        }

        // The cast expects the parser attached to this command to be an IsDynamicWorkspaceParser.
        return ((IsDynamicWorkspaceParser) cmd.getParser()).getIsDynamic();
    }

    private String mPath;
}
