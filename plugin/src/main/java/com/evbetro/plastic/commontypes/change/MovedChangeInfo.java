/*
 * Extends ChangeInfo with the source path of a move; getDstPath and the inherited getPath read the
 * same stored value.
 */
package com.evbetro.plastic.commontypes.change;

/**
 * A moved item; its path is the destination.
 */
public class MovedChangeInfo extends ChangeInfo
{
    public MovedChangeInfo(int types, String srcPath, String dstPath)
    {
        super(types, dstPath);
        mSrcPath = srcPath;
    }

    public String getSrcPath()
    {
        return mSrcPath;
    }

    public String getDstPath()
    {
        return getPath();
    }

    private String mSrcPath;
}
