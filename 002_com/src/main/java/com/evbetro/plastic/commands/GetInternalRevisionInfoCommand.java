/*
 * Runs one cm invocation on a path with a custom output format and parses its text into at most
 * one InternalRevisionInfo. The parser is created once in the constructor and fed the command
 * output in execute. getInternalRevInfo returns the first parsed record, or null on an instance
 * where none has been found.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetInternalRevisionInfoCommand
{
    public GetInternalRevisionInfoCommand(String path)
    {
        mPath = path;
        mParser = new InternalRevInfoParser();
        mRevInfo = null;
    }

    public void execute() throws PlasticException, IOException
    {
        // The path serves as both the working directory and the item argument.
        PlasticCommand cmd = new PlasticCommand(35, mPath,
                new String[] { mPath, LS_FORMAT_PARAMETER });
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList arRevsInfo = mParser.parse();

        // A null or empty parse result returns without assigning, so the getter keeps its earlier
        // value, which is null on a fresh instance. Any entries beyond the first are ignored.
        if ((arRevsInfo == null) || (arRevsInfo.size() < 1))
            return;

        mRevInfo = (InternalRevisionInfo) arRevsInfo.get(0);
    }

    public InternalRevisionInfo getInternalRevInfo()
    {
        return mRevInfo;
    }

    /////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////
    private String mPath;
    private InternalRevInfoParser mParser;
    private InternalRevisionInfo mRevInfo;

    /////////////////////////////////////////////////////////////////
    // CONSTANTS
    /////////////////////////////////////////////////////////////////
    private static final String LS_FORMAT_PARAMETER = "--format=" +
            "{revid}def#_#sep" +
            "{parentrevid}def#_#sep" +
            "{1:yyyy'-'MM'-'dd'T'HH':'mm':'ss}def#_#sep" +
            "{location}def#_#sep" +
            "{repspec}";
}
