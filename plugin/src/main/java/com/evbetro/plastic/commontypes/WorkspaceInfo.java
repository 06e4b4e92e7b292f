/*
 * One workspace by name, client path, client machine and guid; the constructor stores the four
 * strings as given and the getters return them with no checks or conversion.
 */
package com.evbetro.plastic.commontypes;

public class WorkspaceInfo
{
    public WorkspaceInfo(String name, String clientPath, String clientMachine, String guid)
    {
        mName = name;
        mClientPath = clientPath;
        mClientMachine = clientMachine;
        mGuid = guid;
    }

    public String getName()
    {
        return mName;
    }

    public String getClientPath()
    {
        return mClientPath;
    }

    public String getClientMachine()
    {
        return mClientMachine;
    }

    public String getGuid()
    {
        return mGuid;
    }

    private String mName;
    private String mClientPath;
    private String mClientMachine;
    private String mGuid;
}
