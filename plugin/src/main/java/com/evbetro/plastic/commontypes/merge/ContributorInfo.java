package com.evbetro.plastic.commontypes.merge;

/**
 * A merge contributor: its changeset, branch and owner.
 */
public class ContributorInfo
{
    public ContributorInfo(String changeset, String branch, String owner)
    {
        mChangeset = changeset;
        mBranch = branch;
        mOwner = owner;
    }

    private String mChangeset;
    private String mBranch;
    private String mOwner;
}
