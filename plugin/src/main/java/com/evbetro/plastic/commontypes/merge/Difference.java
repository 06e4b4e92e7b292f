package com.evbetro.plastic.commontypes.merge;

/**
 * One operation of a merge contributor. Types: 2 added, 3 deleted, 4 moved, 5 changed, 6 file
 * system protection changed.
 */
public class Difference
{
    public Difference(int type, String path)
    {
        mType = type;
        mPath = path;
    }

    public int getType()
    {
        return mType;
    }

    public String getPath()
    {
        return mPath;
    }

    private int mType;
    private String mPath;
}
