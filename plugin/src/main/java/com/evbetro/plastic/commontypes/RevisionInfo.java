package com.evbetro.plastic.commontypes;

import java.util.Date;

/**
 * One revision of an item's history. The name is the changeset of the revision on its branch, or
 * "CO" for a checked-out revision; e.g. path "/wk/a.txt", branch "br:/main" and name "3" give the
 * spec "/wk/a.txt#br:/main#3", the form PlasticVcsRevisionNumber gives the workspace revision.
 */
public class RevisionInfo
{
    public RevisionInfo(String path, String revisionId, String branchName, String name,
            String repositorySpec, Date date, String owner, String comments)
    {
        mPath = path;
        mRevisionId = revisionId;
        mBranchName = branchName;
        mName = name;
        mRepositorySpec = repositorySpec;
        mDate = date;
        mOwner = owner;
        mComments = comments;
    }

    public String getRevisionId()
    {
        return mRevisionId;
    }

    public String getBranchName()
    {
        return mBranchName;
    }

    public String getName()
    {
        return mName;
    }

    public String getRevisionSpec()
    {
        return mPath + "#" + mBranchName + "#" + mName;
    }

    public String getRepositorySpec()
    {
        return mRepositorySpec;
    }

    public Date getDate()
    {
        return mDate;
    }

    public String getOwner()
    {
        return mOwner;
    }

    public String getComments()
    {
        return mComments;
    }

    public boolean isCheckedOut()
    {
        return "CO".equalsIgnoreCase(mName);
    }

    private String mPath;
    private String mRevisionId;
    private String mBranchName;
    private String mName;
    private String mRepositorySpec;
    private Date mDate;
    private String mOwner;
    private String mComments;
}
