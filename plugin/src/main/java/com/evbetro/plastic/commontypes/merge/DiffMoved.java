/*
 * Extends Difference with the source path of a move; getDstPath and the inherited getPath read the
 * same stored value.
 */
package com.evbetro.plastic.commontypes.merge;

/**
 * A move; its path is the destination.
 */
public class DiffMoved extends Difference
{
    public DiffMoved(int type, String srcPath, String dstPath)
    {
        super(type, dstPath);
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
