package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.branchhistory.BranchHistory;
import com.evbetro.plastic.core.INotifier;

import java.util.ArrayList;

/*  Branch history output format: one record per line, fields separated by def#_#sep */
public class DescribeBranchParser extends MachineReadableParser
{
    private ArrayList<String[]> mEntries = new ArrayList<String[]>();

    public BranchHistory getBranchHistory()
    {
        return new BranchHistory(mEntries);
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier)
    {
        mEntries.add(fields);
    }
}
