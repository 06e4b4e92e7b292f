/*
 * Fetches the revision that a path has inside a given changeset tree and keeps the first parsed
 * record. execute runs a listing command from the workspace client path, passing a tree option
 * naming the changeset, the path and a format string, and feeds the output lines to the parser.
 * Unlike the parent-id lookup, any nonempty result is accepted. A null or empty result leaves
 * getInternalRevInfo returning null.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetInternalRevisionInfoFromChangesetCommand
{
    public GetInternalRevisionInfoFromChangesetCommand(
            WorkspaceInfo wkInfo, String cmPath, String changesetId)
    {
        mWkInfo = wkInfo;
        mCmPath = cmPath;
        mChangesetId = changesetId;
        mParser = new InternalRevInfoParser();
        mRevInfo = null;
    }
    
    public void execute() 
            throws PlasticException, IOException
    {
        PlasticCommand cmd = new PlasticCommand(
                35,
                mWkInfo.getClientPath(),
                new String[] {"--tree=" + mChangesetId,
                              mCmPath,
                              LS_FORMAT_PARAMETER});

        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        
        ArrayList result = mParser.parse();
        
        if (result == null)
            return;

        // When several records come back, only the first is kept and the rest are ignored.
        if (result.size() >= 1)
        {
            mRevInfo = 
                    (InternalRevisionInfo)result.get(0);
        }
    }
    
    public InternalRevisionInfo getInternalRevInfo() { return mRevInfo; }
    
    private WorkspaceInfo mWkInfo;
    private String mCmPath;
    private String mChangesetId;
    
    private InternalRevInfoParser mParser;
    
    private InternalRevisionInfo mRevInfo;
    
    /**
     * Revision id, parent revision id, field 1 formatted with the shared date pattern, location,
     * and repository spec, split by the separator token.
     */
    private static final String LS_FORMAT_PARAMETER =
            "--format=" +
            "{revid}"+"def#_#sep"+
            "{parentrevid}"+"def#_#sep"+
            "{1:yyyy'-'MM'-'dd'T'HH':'mm':'ss}"+"def#_#sep"+
            "{location}"+"def#_#sep"+
            "{repspec}";
}
