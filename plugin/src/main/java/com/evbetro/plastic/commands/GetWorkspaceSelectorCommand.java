/*
 * Reads the current selector text of a workspace. execute runs a command with no arguments from
 * the workspace client path, passes the whole output string to a GetSelectorParser and returns
 * what the parser extracted.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetSelectorParser;

public class GetWorkspaceSelectorCommand
{
    public GetWorkspaceSelectorCommand(WorkspaceInfo workspaceInfo)
    {
        mWorkspaceInfo = workspaceInfo;
    }
    
    public String execute() throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(
                12,
                mWorkspaceInfo.getClientPath(),
                new String[0]);

        // A new parser is made on each call, so repeated execute calls share no parsed state.
        GetSelectorParser parser = new GetSelectorParser();

        PlasticShell.execute(cmd);
        parser.parse(cmd.getCommandOutputStr(), null, true);
        
        return parser.getSelector();
    }
    
    private WorkspaceInfo mWorkspaceInfo;
}
