package com.evbetro.plastic.commontypes;

/**
 * One line of the workspace status, kept as cm printed it.
 */
public class WorkspaceStatusEntry
{
    private WorkspaceStatusEntry(String spec)
    {
        mSpec = spec;
    }

    public static WorkspaceStatusEntry fromSpec(String spec)
    {
        return new WorkspaceStatusEntry(spec);
    }

    private String mSpec;
}
