package com.evbetro.plastic.commontypes.merge;

/**
 * A path that the merge cannot use, with the reason.
 */
public class PathInConflictWarning
{
    public PathInConflictWarning(String path, String reason)
    {
        mPath = path;
        mReason = reason;
    }

    private String mPath;
    private String mReason;
}
