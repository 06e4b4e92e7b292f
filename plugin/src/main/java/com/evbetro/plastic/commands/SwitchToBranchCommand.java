/*
 * Collects object specs, branches first and then labels, into one list and runs a single command
 * with that list from the workspace's client path.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;

/**
 * Switches the workspace to the given branches and labels; null elements are skipped.
 */
public class SwitchToBranchCommand
{
    public SwitchToBranchCommand(
            WorkspaceInfo workspaceInfo, BranchInfo[] branches, LabelInfo[] labels)
    {
        mWorkspaceInfo = workspaceInfo;
        mBranches = branches;
        mLabels = labels;
    }

    public void execute() throws PlasticException
    {
        ArrayList<String> parameters = new ArrayList<String>();
        // Branches go before labels, and each array keeps its own order.
        addSpecs(parameters, mBranches);
        addSpecs(parameters, mLabels);

        PlasticShell.execute(new PlasticCommand(
                8,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()])));
    }

    private static void addSpecs(ArrayList<String> parameters, RepositoryObject[] objects)
    {
        // A null array adds nothing, so with both arrays null, or every element null, the command
        // runs with no parameters.
        if (objects == null)
            return;

        for (RepositoryObject object : objects) {
            if (object != null)
                parameters.add(object.getObjectSpec());
        }
    }

    private WorkspaceInfo mWorkspaceInfo;
    private BranchInfo[] mBranches;
    private LabelInfo[] mLabels;
}
