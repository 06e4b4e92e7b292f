/*
 * Queries the status of one workspace tree node by path. execute runs the command with the path as
 * its only argument and keeps the integer status taken from the command's own parser. getStatus
 * wraps that integer in a new WorkspaceTreeNodeStatus on each call.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.workspacetreenode.WorkspaceTreeNodeStatus;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.WorkspaceTreeNodeStatusParser;

public class GetWorkspaceTreeNodeStatusCommand
{
    public GetWorkspaceTreeNodeStatusCommand(String path)
    {
        mPath = path;
    }
    
    public void execute() 
            throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(
                64,
                new String[] {mPath});

        PlasticShell.execute(cmd);

        WorkspaceTreeNodeStatusParser parser =
                (WorkspaceTreeNodeStatusParser)cmd.getParser();        
        mStatus = parser.getStatus();
    }
    
    public WorkspaceTreeNodeStatus getStatus() 
    { 
        return new WorkspaceTreeNodeStatus(mStatus); 
    }
    
    private String mPath;
    /**
     * Stays 0 until execute succeeds, so calling getStatus before execute wraps 0.
     */
    private int mStatus;
}
