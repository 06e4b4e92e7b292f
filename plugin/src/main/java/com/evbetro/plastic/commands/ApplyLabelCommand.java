/*
 * Applies one label, by its full name, to the whole workspace, running from the workspace client
 * path.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.IOException;

public class ApplyLabelCommand {

    private WorkspaceInfo mWorkspaceInfo;
    private LabelInfo mLabelInfo;

    public ApplyLabelCommand(
        WorkspaceInfo workspaceInfo,
        LabelInfo labelInfo)
    {
        mWorkspaceInfo = workspaceInfo;
        mLabelInfo = labelInfo;
    }

    public void execute() throws 
        PlasticException,
        IOException
    {
        PlasticCommand cmd;
        // The arguments are ordered as label full name, then target path. Here the target is the
        // workspace client path itself, which is also the execution path. Nothing is read back, so
        // success is signalled only by the absence of an exception.
        cmd = new PlasticCommand(
            24,
            mWorkspaceInfo.getClientPath(),
            new String[]{
                mLabelInfo.getFullLabelName(),
                mWorkspaceInfo.getClientPath()
            });
        PlasticShell.execute(cmd);
    }
}
