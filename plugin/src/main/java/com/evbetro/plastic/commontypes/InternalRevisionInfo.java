package com.evbetro.plastic.commontypes;

import java.util.Date;

/**
 * A revision as the tree listing and the find query give it. A revision id of -1 means the item
 * has no revision of its own yet.
 */
public class InternalRevisionInfo
{
    public InternalRevisionInfo(long revId, long parentRevId, Date timeStamp, String revisionSpec,
            String repositorySpec)
    {
        mRevId = revId;
        mParentRevId = parentRevId;
        mTimeStamp = timeStamp;
        mRevisionSpec = revisionSpec;
        mRepositorySpec = repositorySpec;
    }

    public long getRevId()
    {
        return mRevId;
    }

    public long getParentRevId()
    {
        return mParentRevId;
    }

    public Date getTimeStamp()
    {
        return mTimeStamp;
    }

    public String getRevisionSpec()
    {
        return mRevisionSpec;
    }

    public String getRepositorySpec()
    {
        return mRepositorySpec;
    }

    private long mRevId;
    private long mParentRevId;
    private Date mTimeStamp;
    private String mRevisionSpec;
    private String mRepositorySpec;
}
