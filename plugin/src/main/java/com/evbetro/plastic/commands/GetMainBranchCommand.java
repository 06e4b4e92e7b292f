/*
 * Asks for the main branch of one repository and exposes the first parsed branch. The constructor
 * builds a format argument from the field list of BranchInfo. execute passes the repository and
 * that argument, parses the output and stores every parsed branch as an array. getMainBranchInfo
 * returns null before execute has run or when nothing was parsed.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.QueryCommands;
import com.evbetro.plastic.query.queryparsers.BranchQueryParser;

import java.util.ArrayList;

public class GetMainBranchCommand
{
    public GetMainBranchCommand(String repository)
    {
        mRepository = repository;
        mBranchQueryParser = new BranchQueryParser();

        // Built once per instance, so every execute call reuses the same format argument.
        mFormatString = QueryCommands.getFormatArgument(BranchInfo.queryFieldList);
    }

    public void execute() 
            throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(
                46,
                new String[]{
                        mRepository, 
                        mFormatString});
        
        PlasticShell.execute(cmd);

        mBranchQueryParser.setContent(cmd.getCommandOutput());

        ArrayList result = mBranchQueryParser.parse();
        
        mResult = (BranchInfo[])result.toArray(new BranchInfo[result.size()]);
    }
    
    public BranchInfo getMainBranchInfo()
    {
        if (mResult == null)
        	return null;
    	
    	// Only the first entry is returned, even if the command printed several branches.
    	if (mResult.length > 0)
        {
            return mResult[0];
        }

        return null;
    }

    private String mRepository;
    private BranchQueryParser mBranchQueryParser;
    private BranchInfo[] mResult;
    private String mFormatString;
}
