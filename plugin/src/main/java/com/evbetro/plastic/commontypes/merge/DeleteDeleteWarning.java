package com.evbetro.plastic.commontypes.merge;

/**
 * An item deleted on both contributors.
 */
public class DeleteDeleteWarning
{
    public DeleteDeleteWarning(String srcPath, String dstPath)
    {
        mSrcPath = srcPath;
        mDstPath = dstPath;
    }

    private String mSrcPath;
    private String mDstPath;
}
