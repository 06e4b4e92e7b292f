/*
 * Describes a branch's history by running a command on a branch@repository argument and keeping
 * the BranchHistory read from the command's DescribeBranchParser.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.branchhistory.BranchHistory;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.DescribeBranchParser;

public class DescribeBranchHistoryCommand {

    private String mBranchFullName;
    private String mRepositorySpec;
    private String mExecutionPath;

    private BranchHistory mHistory;

    public DescribeBranchHistoryCommand(
        String branchFullName,
        String repositorySpec,
        String executionPath)
    {
        mBranchFullName = branchFullName;
        mRepositorySpec = repositorySpec;
        mExecutionPath = executionPath;
    }

    public void Execute() throws PlasticException {
        PlasticCommand cmd = new PlasticCommand(
            59,
            mExecutionPath,
            new String[] { getDescribeBranchArgument() });
        PlasticShell.execute(cmd);
        // The cast requires the command's parser to be a DescribeBranchParser, or a
        // ClassCastException is thrown.
        mHistory = ((DescribeBranchParser)cmd.getParser()).getBranchHistory();
    }

    /**
     * For example, "/main" and "repo" give "/main@repo". A null repository spec makes concat throw
     * NullPointerException.
     */
    public String getDescribeBranchArgument() {
        return mBranchFullName
            .concat("@")
            .concat(mRepositorySpec);
    }

    /**
     * Returns null until Execute has completed.
     */
    public BranchHistory getBranchHistory() throws PlasticException {
        return mHistory;
    }

}
