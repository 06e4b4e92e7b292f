package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/*  Output format: one line with the decimal status of the node */
public class WorkspaceTreeNodeStatusParser extends MachineReadableParser
{
    private int mStatus = 0;

    public int getStatus()
    {
        return mStatus;
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier)
        throws PlasticException
    {
        mStatus = parseInt(fields[0], line);
    }
}
