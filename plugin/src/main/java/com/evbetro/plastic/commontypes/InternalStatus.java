package com.evbetro.plastic.commontypes;

/**
 * The status value of one item, as the status command prints it; -1 is unknown.
 */
public class InternalStatus
{
    public InternalStatus(int status)
    {
        mStatus = status;
    }

    public int getStatus()
    {
        return mStatus;
    }

    private int mStatus;
}
