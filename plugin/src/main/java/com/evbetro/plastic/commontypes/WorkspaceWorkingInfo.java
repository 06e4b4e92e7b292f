package com.evbetro.plastic.commontypes;

/**
 * What the workspace is loaded from: working mode 1 = a branch, 2 = a label, 3 = a changeset.
 */
public class WorkspaceWorkingInfo
{
    public WorkspaceWorkingInfo(int workingMode, String workingObjectName, String repositorySpec)
    {
        mWorkingMode = workingMode;
        mWorkingObjectName = workingObjectName;
        mRepositorySpec = repositorySpec;
    }

    public int getWorkingMode()
    {
        return mWorkingMode;
    }

    public String getWorkingObjectName()
    {
        return mWorkingObjectName;
    }

    public String getRepositorySpec()
    {
        return mRepositorySpec;
    }

    private int mWorkingMode;
    private String mWorkingObjectName;
    private String mRepositorySpec;
}
