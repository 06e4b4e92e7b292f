/*
 * Lists the repositories on a server and keeps them as an array. The no-argument constructor uses
 * an empty server string, which is still sent as the first argument. execute wraps internalexecute
 * and turns IO failures into a PlasticException with a prefixed message. internalexecute runs the
 * command with the server and a four-field format, parses the output and stores every record.
 * getRepositories returns null until execute completes.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.ListRepositoriesParser;

import java.io.IOException;
import java.util.ArrayList;

public class ListRepositoriesCommand
{
    public ListRepositoriesCommand()
    {
        this("");
    }
    
    public ListRepositoriesCommand(String repServer)
    {
        mParser = new ListRepositoriesParser();
        mRepServer = repServer;
    }

    public void execute() throws PlasticException
    {
        try
        {
            internalexecute();
        }
        catch (IOException ex)
        {
            throw new PlasticException(
                    "Error listing repositories. IO error: " + ex.getMessage());
        }
    }
    
    private void internalexecute() throws PlasticException, IOException
    {
        String sep = "def#_#sep";
        // Positional fields 0 to 3, with each neighbouring pair split by the separator token.
        String format = "{0}"+sep+"{1}"+sep+"{2}"+sep+"{3}";
                
        PlasticCommand cmd = new PlasticCommand(
                42,
                new String[]{mRepServer,
                             "--format="+format});
        
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        
        ArrayList result = mParser.parse();
        
        // The parsed list is copied into a typed array, so its size matches the number of parsed
        // records.
        mRepositories = (RepositoryInfo[])
                result.toArray(new RepositoryInfo[result.size()]);
    }
    
    public RepositoryInfo[] getRepositories() { return mRepositories; }
    
    /**
     * These initializers run before the constructor body, which then overwrites both fields.
     */
    private ListRepositoriesParser mParser = null;
    private String mRepServer = "";
    
    private RepositoryInfo[] mRepositories = null;
}
