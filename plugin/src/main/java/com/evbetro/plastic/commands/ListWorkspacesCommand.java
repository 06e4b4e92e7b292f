/*
 * Lists the local workspaces. execute wraps internalexecute and rethrows IO failures as a
 * PlasticException. internalexecute runs a command with no path or arguments and takes the
 * workspace list from the parser attached to that command. It copies the list into an array, which
 * getLocalWorkspaces returns and which stays null until a run succeeds.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.WorkspaceInfoParser;

import java.io.IOException;
import java.util.List;

public class ListWorkspacesCommand 
{
    public void execute() throws PlasticException
    {
        try
        {
            internalexecute();
        }
        catch (IOException ex)
        {
            throw new PlasticException(
                    "Error listing workspaces. IO error: " + ex.getMessage());
        }
    }
    
    private void internalexecute() throws PlasticException, IOException
    {
        PlasticCommand cmd = new PlasticCommand(41);

        PlasticShell.execute(cmd);

        List result = ((WorkspaceInfoParser)cmd.getParser()).getWorkspaces();
        
        // Only the typed array is stored; the parser's list itself is not kept.
        mLocalWorkspaces = (WorkspaceInfo[])
                result.toArray(new WorkspaceInfo[result.size()]);
    }

    public WorkspaceInfo[] getLocalWorkspaces()
    {
        return mLocalWorkspaces;
    }
    
    private WorkspaceInfo[] mLocalWorkspaces = null;
}
