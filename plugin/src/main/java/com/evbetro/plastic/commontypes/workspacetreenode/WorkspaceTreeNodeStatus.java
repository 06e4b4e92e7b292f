/*
 * Holds one status integer for a workspace tree node, stored as given.
 */
package com.evbetro.plastic.commontypes.workspacetreenode;

public class WorkspaceTreeNodeStatus
{
    public WorkspaceTreeNodeStatus(int status)
    {
        mStatus = status;
    }

    private int mStatus;
}
