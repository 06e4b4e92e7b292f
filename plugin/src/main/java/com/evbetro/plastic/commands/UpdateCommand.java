/*
 * Runs one command over the path array with the notifier attached and block execution set. It then
 * keeps the UpdateResult read from the command's parser, which getUpdateResult returns.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.UpdateParser;

import java.io.File;

/**
 * Updates the given paths; the notifier hears of every item the update reports.
 */
public class UpdateCommand
{
    public UpdateCommand(File[] paths, INotifier notifier)
    {
        mPaths = paths;
        mNotifier = notifier;
    }

    public void execute() throws PlasticException
    {
        // Takes the whole path array at once, with no extra parameters.
        PlasticCommand cmd = new PlasticCommand(5, mPaths, null);
        cmd.setBlockExecution(true);
        cmd.setNotifier(mNotifier);

        PlasticShell.execute(cmd);

        // The cast expects an UpdateParser, and the field is assigned only after execute returns,
        // so a failed later run keeps the earlier result.
        mUpdateResult = ((UpdateParser) cmd.getParser()).getUpdateResult();
    }

    /**
     * Null until execute succeeds.
     */
    public UpdateResult getUpdateResult()
    {
        return mUpdateResult;
    }

    private File[] mPaths;
    private INotifier mNotifier;
    private UpdateResult mUpdateResult;
}
