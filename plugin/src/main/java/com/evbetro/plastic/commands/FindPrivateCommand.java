/*
 * Lists the paths that a FindPrivateParser extracts from a cm run under a base path. execute
 * passes the path as both the working directory and the single argument, and keeps the parsed
 * strings as an array.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.FindPrivateParser;

import java.io.IOException;
import java.util.ArrayList;

public class FindPrivateCommand
{
    public FindPrivateCommand(String basePath)
    {
        mBasePath=basePath;
        mParser=new FindPrivateParser();
        mPrivatePaths=null;
    }

    public void execute() throws PlasticException, IOException
    {
        PlasticCommand cmd=new PlasticCommand(34, mBasePath,
            new String[]{mBasePath});
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList privates=mParser.parse();

        // An array of the parsed size replaces the null set by the constructor; empty output gives
        // an empty array rather than null.
        mPrivatePaths=new String[privates.size()];
        privates.toArray(mPrivatePaths);
    }

    public String[] getPrivateItemPaths()
    {
        return mPrivatePaths;
    }

    private String mBasePath;
    private FindPrivateParser mParser;
    private String[] mPrivatePaths;
}
