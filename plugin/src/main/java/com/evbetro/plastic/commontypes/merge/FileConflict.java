/*
 * One file of a merge, with the source, destination and base changesets as strings and the
 * conflict type, all set once by the constructor and read through getters.
 */
package com.evbetro.plastic.commontypes.merge;

/**
 * A file to merge. Type 0 = modified only on the source (no base), 1 = modified on both.
 */
public class FileConflict
{
    public FileConflict(String path, String srcChangeset, String dstChangeset,
            String baseChangeset, int type, String itemId)
    {
        mPath = path;
        mSrcChangeset = srcChangeset;
        mDstChangeset = dstChangeset;
        mBaseChangeset = baseChangeset;
        mType = type;
        mItemId = itemId;
    }

    public String getPath()
    {
        return mPath;
    }

    public String getSrcChangeset()
    {
        return mSrcChangeset;
    }

    public String getDstChangeset()
    {
        return mDstChangeset;
    }

    public String getBaseChangeset()
    {
        return mBaseChangeset;
    }

    /**
     * Stored as given with no range check, so values other than 0 and 1 pass through unchanged.
     */
    public int getType()
    {
        return mType;
    }

    private String mPath;
    private String mSrcChangeset;
    private String mDstChangeset;
    private String mBaseChangeset;
    private int mType;
    private String mItemId;
}
