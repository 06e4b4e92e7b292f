/*
 * The name, server and owner of one repository, set once by the constructor and returned unchanged
 * by the getters, with no checks.
 */
package com.evbetro.plastic.commontypes;

public class RepositoryInfo
{
    public RepositoryInfo(String name, String server, String owner)
    {
        mName = name;
        mServer = server;
        mOwner = owner;
    }

    public String getName()
    {
        return mName;
    }

    public String getServer()
    {
        return mServer;
    }

    public String getOwner()
    {
        return mOwner;
    }

    private String mName;
    private String mServer;
    private String mOwner;
}
