/*
 * Lists changed items under a base path by running a cm invocation with a two-field output format.
 * It then parses the output into a ChangedInfo array that getChanged returns, which is null before
 * execute.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.ChangedInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.FindChangedParser;

import java.util.ArrayList;

public class FindChangedCommand
{
    public FindChangedCommand(String basePath)
    {
        mBasePath=basePath;

        mParser=new FindChangedParser();
        mChanged=null;
    }

    public void execute() throws PlasticException
    {
        // The base path is both the working directory and the first argument. The format requests
        // fields {0} and {1}, joined by a fixed separator token.
        PlasticCommand cmd=new PlasticCommand(33, mBasePath,
            new String[]{mBasePath,ARG_CHANGED_FORMAT});
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList changed=mParser.parse();

        ChangedInfo[] chArray=new ChangedInfo[changed.size()];
        changed.toArray(chArray);
        mChanged=chArray;
    }

    public ChangedInfo[] getChanged()
    {
        return mChanged;
    }

    private String mBasePath;
    private FindChangedParser mParser;
    private ChangedInfo[] mChanged;

    private static final String ARG_CHANGED_FORMAT="--format={0}def#_#sep{1}";
}
