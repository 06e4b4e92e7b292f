/*
 * One changed item: a change-type bit mask that can join several types, e.g. 9, and its path.
 */
package com.evbetro.plastic.commontypes.change;

public class ChangeInfo
{
    public ChangeInfo(int types, String path)
    {
        mTypes = types;
        mPath = path;
    }

    public int getTypes()
    {
        return mTypes;
    }

    public String getPath()
    {
        return mPath;
    }

    private int mTypes;
    private String mPath;
}
