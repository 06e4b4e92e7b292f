package com.evbetro.plastic.commontypes;

/**
 * A merge link not yet checked in, with the seven fields cm gives for it.
 */
public class PendingMergeLink
{
    public PendingMergeLink(String f0, String f1, String f2, String f3, String f4, String f5, String f6)
    {
        mFields = new String[] { f0, f1, f2, f3, f4, f5, f6 };
    }

    private String[] mFields;
}
