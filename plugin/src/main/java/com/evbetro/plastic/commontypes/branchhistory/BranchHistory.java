package com.evbetro.plastic.commontypes.branchhistory;

import java.util.ArrayList;

/**
 * The history records of a branch, each one the fields of one output line.
 */
public class BranchHistory
{
    public BranchHistory(ArrayList<String[]> entries)
    {
        mEntries = entries;
    }

    private ArrayList<String[]> mEntries;
}
