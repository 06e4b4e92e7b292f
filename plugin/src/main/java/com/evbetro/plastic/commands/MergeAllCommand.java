/*
 * Holds the constructor arguments until execute builds one parameter list in a fixed order. The
 * merge source spec comes first, then the result-file and solved-conflicts-file parameters from
 * FindMergeCommand.GetFileBasedParameters, then the merge options. It then runs one PlasticCommand
 * from the workspace's client path with the notifier attached.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs the merge from the source into the workspace; the notifier hears of every merged item.
 */
public class MergeAllCommand
{
    public MergeAllCommand(WorkspaceInfo workspaceInfo,
                           String mergeSourceSpec,
                           String mergeResultFile,
                           String solvedConflictsFile,
                           String[] mergeOptions,
                           INotifier notifier)
    {
        mWorkspaceInfo = workspaceInfo;
        mMergeSourceSpec = mergeSourceSpec;
        mMergeResultFile = mergeResultFile;
        mSolvedConflictsFile = solvedConflictsFile;
        mMergeOptions = mergeOptions;
        mNotifier = notifier;
    }

    public void execute() throws PlasticException
    {
        ArrayList<String> parameters = new ArrayList<String>();
        // The source spec must stay first, ahead of every flag.
        parameters.add(mMergeSourceSpec);
        Collections.addAll(parameters,
                FindMergeCommand.GetFileBasedParameters(mMergeResultFile, mSolvedConflictsFile));
        // Options come last, such as --keepsource; an empty array adds nothing, but
        // Collections.addAll throws NullPointerException on a null array.
        Collections.addAll(parameters, mMergeOptions);

        PlasticCommand cmd = new PlasticCommand(21,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));
        // The notifier is set before PlasticShell.execute, so it is in place for the whole run.
        cmd.setNotifier(mNotifier);

        PlasticShell.execute(cmd);
    }

    private WorkspaceInfo mWorkspaceInfo;
    private String mMergeSourceSpec;
    private String mMergeResultFile;
    private String mSolvedConflictsFile;
    private String[] mMergeOptions;
    private INotifier mNotifier;
}
