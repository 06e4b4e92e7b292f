/*
 * Looks up one revision by numeric id in a named repository and keeps its parsed details. The
 * constructor stores the query inputs and a fresh parser. execute builds a query whose arguments
 * are a where clause, a repository clause and two format options, and runs it through the shared
 * shell. It then hands the output lines to the parser and keeps a record only when exactly one
 * came back. getInternalRevInfo returns null before execute, or when parsing yields null or any
 * count other than one.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetParentInternalRevisionInfoCommand
{
    public GetParentInternalRevisionInfoCommand(
            String itemPath, long parentId, String repSpec)
    {
        mPath = itemPath;
        mParentId = parentId;
        mRepositorySpec = repSpec;
        mParser = new InternalRevInfoParser();
        mRevInfo = null;
    }
    
    public void execute() 
            throws PlasticException, IOException
    {
        PlasticCommand cmd = new PlasticCommand(
                14,
                mPath,
                new String[] {"revisions where id="+mParentId,
                              "on repository '"+mRepositorySpec+"'",
                              FIND_FORMAT_PARAMETER,
                              DATE_FORMAT_PARAMETER});

        // Sets the start and new-line marker strings that bound each record in the command output.
        cmd.setLineBounds("start@_@line", "new@_@line");
        
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        
        ArrayList result = mParser.parse();
        
        if (result == null)
        	return;

        // Zero matches and several matches both leave mRevInfo null, so a caller cannot tell them
        // apart.
        if (result.size() == 1)
        {
            mRevInfo = 
                    (InternalRevisionInfo)result.get(0);
        }
    }
    
    public InternalRevisionInfo getInternalRevInfo() { return mRevInfo; }
    
    private String mPath;
    private long mParentId;
    private String mRepositorySpec;
    private InternalRevInfoParser mParser;
    
    private InternalRevisionInfo mRevInfo;
    
    /**
     * Five fields per revision, split by the separator token: id, parent, date, branch#changeset,
     * and repository@repserver.
     */
    private static final String FIND_FORMAT_PARAMETER = 
        "--format="+
        "{id}"+"def#_#sep"+
        "{parent}"+"def#_#sep"+
        "{date}"+"def#_#sep"+
        "{branch}"+"#"+"{changeset}"+"def#_#sep"+
        "{repository}"+"@repserver:{repserver}";
    /**
     * Date-time pattern with literal separators and no time zone; the same pattern appears in the
     * changeset lookup and the selector command.
     */
    private static final String DATE_FORMAT_PARAMETER = 
        "--dateformat=yyyy'-'MM'-'dd'T'HH':'mm':'ss";
}
