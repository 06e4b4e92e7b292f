/*
 * Fetches the working info of a workspace. It runs a command in the workspace client path, passing
 * that same path as the argument, and returns the object built by the command's own parser.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.WorkspaceWorkingInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetWorkspaceWorkingInfoParser;

public class GetWorkspaceWorkingInfoCommand
{
    public GetWorkspaceWorkingInfoCommand(WorkspaceInfo info)
    {
        mWorkspaceInfo = info;
    }
    
    public WorkspaceWorkingInfo execute() 
            throws PlasticException
    {
        // A null workspace skips the command entirely and returns null.
        if (mWorkspaceInfo == null)
            return null;

        PlasticCommand cmd = new PlasticCommand(
                16,
                mWorkspaceInfo.getClientPath(),
                new String[] {mWorkspaceInfo.getClientPath()});

        PlasticShell.execute(cmd);
        
        return ((GetWorkspaceWorkingInfoParser)cmd.getParser()).getWorkspaceWorkingInfo();
    }
    
    private WorkspaceInfo mWorkspaceInfo;
}
