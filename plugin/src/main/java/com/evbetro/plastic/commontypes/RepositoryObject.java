/*
 * Keeps the fields that branches, labels and changesets share; each subclass fixes the kind prefix
 * in its call to the protected constructor, as LabelInfo passes "lb:", and no setter changes the
 * fields afterwards.
 */
package com.evbetro.plastic.commontypes;

import java.util.Date;

/**
 * A branch, label or changeset of a repository. Its spec is the kind prefix, the name and the
 * repository, e.g. "br:/main@default".
 */
public abstract class RepositoryObject
{
    protected RepositoryObject(String specPrefix, String name, String repositoryServer,
            String owner, Date date, String comments)
    {
        mSpecPrefix = specPrefix;
        mName = name;
        mRepositoryServer = repositoryServer;
        mOwner = owner;
        mDate = date;
        mComments = comments;
    }

    public String getName()
    {
        return mName;
    }

    public String getRepositoryServer()
    {
        return mRepositoryServer;
    }

    public String getOwner()
    {
        return mOwner;
    }

    public Date getDate()
    {
        return mDate;
    }

    public String getComments()
    {
        return mComments;
    }

    /**
     * Built on each call by plain concatenation; a null name or server shows as the text "null",
     * e.g. "lb:null@default".
     */
    public String getObjectSpec()
    {
        return mSpecPrefix + mName + "@" + mRepositoryServer;
    }

    private String mSpecPrefix;
    private String mName;
    private String mRepositoryServer;
    private String mOwner;
    private Date mDate;
    private String mComments;
}
