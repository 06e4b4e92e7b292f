/*
 * Parallel to FindChangedCommand but with a different command code. It runs cm on a base path with
 * the same two-field format and parses the output with the same kind of FindChangedParser into a
 * ChangedInfo array, which getChanged returns; this is null before execute.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.ChangedInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.FindChangedParser;

import java.util.ArrayList;

public class FindOnlyChangedCommand
{
    public FindOnlyChangedCommand(String basePath)
    {
        mBasePath=basePath;
        mParser=new FindChangedParser();
        mChanged=null;
    }

    public void execute() throws PlasticException
    {
        // The base path is both the working directory and the first argument. The format must stay
        // in step with FindChangedParser, which is shared with FindChangedCommand.
        PlasticCommand cmd=new PlasticCommand(53, mBasePath,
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
