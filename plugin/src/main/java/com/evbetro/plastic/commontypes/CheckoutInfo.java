package com.evbetro.plastic.commontypes;

/**
 * One checked-out item: the two fields asked by the find checkouts format.
 */
public class CheckoutInfo
{
    public CheckoutInfo(String path, String info)
    {
        mPath = path;
        mInfo = info;
    }

    private String mPath;
    private String mInfo;
}
