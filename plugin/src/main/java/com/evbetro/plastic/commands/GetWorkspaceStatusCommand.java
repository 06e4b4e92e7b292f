/*
 * Lists the status entries of a workspace, one for each nonblank output line. execute adds a
 * selector option only when requested and runs the command in the workspace path. It trims each
 * line, skips the empty ones and turns each remaining line into an entry through
 * WorkspaceStatusEntry.fromSpec.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceStatusEntry;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;

public class GetWorkspaceStatusCommand
{
    public GetWorkspaceStatusCommand(String workspacePath, boolean getFromSelector)
    {
        mWorkspacePath = workspacePath;
        mGetFromSelector = getFromSelector;
    }
    
    public ArrayList execute() 
            throws PlasticException
    {
        // A null path returns null without running anything, which a caller must tell apart from
        // an empty list.
        if (mWorkspacePath == null)
            return null;
        
        ArrayList<String> parameters = new ArrayList<String>();

        if (mGetFromSelector)
            parameters.add("--selector");

        // With no selector flag the argument array is empty, not null.
        PlasticCommand cmd = new PlasticCommand(
                43,
                mWorkspacePath,
                parameters.toArray(new String[parameters.size()]));
        
        PlasticShell.execute(cmd);

        ArrayList commandOutput = cmd.getCommandOutput();
        
        ArrayList result = new ArrayList();
        
        for (int i=0; i<commandOutput.size(); i++)
        {
            String line = (String)commandOutput.get(i);
            
            // Because lines are trimmed first, whitespace-only lines are skipped too: the lines
            // "a", "  ", "b" give two entries.
            line = line.trim();
            
            if (line.equals(""))
                continue;
            
            result.add(WorkspaceStatusEntry.fromSpec(line));
        }

        return result;
    }
    
    private String mWorkspacePath;
    private boolean mGetFromSelector;
}
