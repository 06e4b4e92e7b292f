/*
 * Collects item paths for a workspace. execute runs a cm query rooted at the workspace's client
 * path, parses the output into strings, and stores them as an array for getCheckedOutItemPaths,
 * which returns null until then.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.FindCheckoutParser;

import java.io.IOException;
import java.util.ArrayList;

public class FindCheckoutCommand
{
    public FindCheckoutCommand(WorkspaceInfo workspaceInfo)
    {
        mWorkspaceInfo = workspaceInfo;
        mParser = new FindCheckoutParser();
        mPathsCO = null;
    }

    public void execute() throws PlasticException, IOException
    {
        // The client path from WorkspaceInfo is used for both the working directory and the sole
        // argument. No format switch is passed, unlike FindCheckoutInfoCommand, which uses the
        // same command code with one.
        PlasticCommand cmd = new PlasticCommand(29,
                        mWorkspaceInfo.getClientPath(),
                        new String[] { mWorkspaceInfo.getClientPath() });
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList pathsCO = mParser.parse();
        mPathsCO = new String[pathsCO.size()];
        pathsCO.toArray(mPathsCO);
    }

    public String[] getCheckedOutItemPaths()
    {
        return mPathsCO;
    }

    /////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////
    private WorkspaceInfo mWorkspaceInfo;
    private FindCheckoutParser mParser = null;
    private String[] mPathsCO;
}
