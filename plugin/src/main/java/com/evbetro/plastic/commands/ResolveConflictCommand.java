/*
 * execute builds the parameters, runs the command from the workspace's client path and keeps the
 * MergeResult read from the command's parser. That result is what getMergeResult returns. The
 * source spec and the resolve flags come first, then the file parameters from
 * FindMergeCommand.GetFileBasedParameters, then the merge options, in the same order that
 * MergeAllCommand uses after its spec.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.MergeParser;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Resolves one directory conflict (1-based) of the merge with the chosen action and returns the
 * merge as it stands afterwards. A new name is passed only when given.
 */
public class ResolveConflictCommand
{
    public ResolveConflictCommand(WorkspaceInfo workspaceInfo,
                                  String mergeSourceSpec,
                                  int conflictIndex,
                                  int action,
                                  String newName,
                                  String mergeResultFile,
                                  String solvedConflictsFile,
                                  String[] mergeOptions)
    {
        mWorkspaceInfo = workspaceInfo;
        mMergeSourceSpec = mergeSourceSpec;
        mConflictIndex = conflictIndex;
        mAction = action;
        mNewName = newName;
        mMergeResultFile = mergeResultFile;
        mSolvedConflictsFile = solvedConflictsFile;
        mMergeOptions = mergeOptions;
    }

    public void execute() throws PlasticException
    {
        // Cleared first, so a failed run leaves getMergeResult returning null instead of the
        // result of an earlier call.
        mResult = null;

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(mMergeSourceSpec);
        parameters.add("--resolveconflict");
        parameters.add("--conflict=" + mConflictIndex);
        // The action index is passed unchanged; for example, conflict 3, action 2 and name b_old
        // give --conflict=3 --resolutionoption=2 --nameforconflict=b_old.
        parameters.add("--resolutionoption=" + mAction);

        // A null name and an empty name both leave out the --nameforconflict flag.
        if (mNewName != null && !mNewName.isEmpty())
            parameters.add("--nameforconflict=" + mNewName);

        Collections.addAll(parameters,
                FindMergeCommand.GetFileBasedParameters(mMergeResultFile, mSolvedConflictsFile));
        // The options must be a non-null array, because Collections.addAll throws on null.
        Collections.addAll(parameters, mMergeOptions);

        PlasticCommand cmd = new PlasticCommand(20,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));

        PlasticShell.execute(cmd);

        // The cast expects the command's parser to be a MergeParser; it is read only after execute
        // returns normally.
        mResult = ((MergeParser) cmd.getParser()).getMergeResult();
    }

    public MergeResult getMergeResult()
    {
        return mResult;
    }

    private WorkspaceInfo mWorkspaceInfo;
    private String mMergeSourceSpec;
    private int mConflictIndex;
    private int mAction;
    private String mNewName;
    private String mMergeResultFile;
    private String mSolvedConflictsFile;
    private String[] mMergeOptions;
    private MergeResult mResult;
}
