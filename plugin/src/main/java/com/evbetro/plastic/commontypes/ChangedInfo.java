package com.evbetro.plastic.commontypes;

/**
 * One changed item: the two fields asked by the find changed format.
 */
public class ChangedInfo
{
    public ChangedInfo(String path, String info)
    {
        mPath = path;
        mInfo = info;
    }

    private String mPath;
    private String mInfo;
}
