/*
 * Resolves which workspace contains a path. execute runs a command in the path's directory with
 * the path as its argument, using either the shared static shell or a caller-supplied ephemeral
 * shell. It then reads the result from the parser that the command itself carries.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.CmNotInWorkspaceException;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.WorkspaceInfoParser;

public class GetWorkspaceFromPathCommand
{
    public GetWorkspaceFromPathCommand(String path)
    {
        mPath = path;
    }

    public WorkspaceInfo execute() 
            throws PlasticException
    {
        // Passing null selects the shared shell in the overload below.
        return execute(null);
    }    

    public WorkspaceInfo execute(PlasticEphemeralShell shell)
            throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(
                11,
                mPath, 
                new String[] {mPath});

        try
        {
            if (shell == null)
                PlasticShell.execute(cmd);
            else
                shell.execute(cmd);
        }
        catch(CmNotInWorkspaceException ex)
        {
            return null;
        }
        
        // The cast assumes the command built for this id carries a WorkspaceInfoParser.
        return ((WorkspaceInfoParser)cmd.getParser()).getWorkspaceInfo();
    }    
    
    private String mPath;
}
