package com.evbetro.plastic.core;

import com.evbetro.plastic.core.parsers.ChangesParser;
import com.evbetro.plastic.core.parsers.CheckInParser;
import com.evbetro.plastic.core.parsers.DescribeBranchParser;
import com.evbetro.plastic.core.parsers.GenericCommandParser;
import com.evbetro.plastic.core.parsers.GetStatusWithRevInfoParser;
import com.evbetro.plastic.core.parsers.GetWorkspaceWorkingInfoParser;
import com.evbetro.plastic.core.parsers.IOutputParser;
import com.evbetro.plastic.core.parsers.IsDynamicWorkspaceParser;
import com.evbetro.plastic.core.parsers.MergeParser;
import com.evbetro.plastic.core.parsers.MoveParser;
import com.evbetro.plastic.core.parsers.RemoveParser;
import com.evbetro.plastic.core.parsers.UncoUnchangedParser;
import com.evbetro.plastic.core.parsers.UndoChangesParser;
import com.evbetro.plastic.core.parsers.UndoCheckOutParser;
import com.evbetro.plastic.core.parsers.UpdateParser;
import com.evbetro.plastic.core.parsers.WorkspaceInfoParser;
import com.evbetro.plastic.core.parsers.WorkspaceTreeNodeStatusParser;

import java.io.File;
import java.util.ArrayList;

/**
 * One cm command: its id, parameters, the paths written to it, where it runs, and its output,
 * read by the parser that goes with the id.
 */
public class PlasticCommand
{
    public PlasticCommand(int commandId)
    {
        this(commandId, null, null, null);
    }

    public PlasticCommand(int commandId, String[] parameters)
    {
        this(commandId, null, null, parameters);
    }

    public PlasticCommand(int commandId, String executionDir, String[] parameters)
    {
        this(commandId, executionDir, null, parameters);
    }

    /**
     * Runs where the first path is (in its parent, for a file).
     */
    public PlasticCommand(int commandId, File[] paths, String[] parameters)
    {
        this(commandId,
                paths != null && paths.length > 0 ? paths[0].getPath() : null,
                paths,
                parameters);
    }

    public PlasticCommand(int commandId, String executionDir, File[] paths, String[] parameters)
    {
        mCommandId = commandId;
        mExecutionDir = executionDir;
        mPaths = paths;
        mParameters = parameters;
        mParser = createParser(commandId);
    }

    public int getCommandId()
    {
        return mCommandId;
    }

    public String[] getParameters()
    {
        return mParameters;
    }

    /**
     * Null when there are no paths, so that no path list is announced to the shell.
     */
    public File[] getPaths()
    {
        if (mPaths == null || mPaths.length == 0)
            return null;

        return mPaths;
    }

    public String getExecutionDir()
    {
        return mExecutionDir;
    }

    public void setExecutionDir(String executionDir)
    {
        mExecutionDir = executionDir;
    }

    public IOutputParser getParser()
    {
        return mParser;
    }

    public INotifier getNotifier()
    {
        return mNotifier;
    }

    public void setNotifier(INotifier notifier)
    {
        mNotifier = notifier;
    }

    /**
     * In block execution all paths are written before the output is read; otherwise one path is
     * written before each output line is read.
     */
    public boolean isBlockExecution()
    {
        return mbBlockExecution;
    }

    public void setBlockExecution(boolean bBlockExecution)
    {
        mbBlockExecution = bBlockExecution;
    }

    /**
     * True by default: a failed item or a non-zero result throws.
     */
    public boolean isCancelOnError()
    {
        return mbCancelOnError;
    }

    public void setCancelOnError(boolean bCancelOnError)
    {
        mbCancelOnError = bCancelOnError;
    }

    /**
     * No command checks its output length against its paths.
     */
    public boolean isOutputLengthCheck()
    {
        return false;
    }

    /**
     * A line starting with sol is joined with the next ones until it ends with eol.
     */
    public void setLineBounds(String sol, String eol)
    {
        mSol = sol;
        mEol = eol;
    }

    public String getSol()
    {
        return mSol;
    }

    public String getEol()
    {
        return mEol;
    }

    public void setComments(String comments)
    {
        mComments = comments;
    }

    /**
     * Null without comments. Otherwise the comments are written to a temp file, again if the
     * file of an earlier run was removed.
     */
    public String getCommentsFilePath() throws PlasticException
    {
        if (mComments == null)
            return null;

        if (mCommentsFilePath == null || !new File(mCommentsFilePath).exists())
            mCommentsFilePath = CommandManager.Get().writeCommentsTempFile(mComments);

        return mCommentsFilePath;
    }

    public ArrayList<String> getCommandOutput()
    {
        return mCommandOutput;
    }

    /**
     * The output lines joined with "\n".
     */
    public String getCommandOutputStr()
    {
        return String.join("\n", mCommandOutput);
    }

    private static IOutputParser createParser(int commandId)
    {
        switch (commandId) {
            case 0:
            case 1:
            case 3:
            case 21:
                return new GenericCommandParser();
            case 2:
                return new CheckInParser();
            case 4:
                return new UndoCheckOutParser();
            case 5:
                return new UpdateParser();
            case 6:
                return new MoveParser();
            case 10:
                return new RemoveParser();
            case 11:
            case 41:
                return new WorkspaceInfoParser();
            case 16:
                return new GetWorkspaceWorkingInfoParser();
            case 20:
                return new MergeParser();
            case 36:
                return new UncoUnchangedParser();
            case 40:
                return new GetStatusWithRevInfoParser();
            case 57:
                return new ChangesParser();
            case 59:
                return new DescribeBranchParser();
            case 64:
                return new WorkspaceTreeNodeStatusParser();
            case 77:
                return new IsDynamicWorkspaceParser();
            case 78:
                return new UndoChangesParser();
            default:
                return null;
        }
    }

    private final int mCommandId;
    private final String[] mParameters;
    private final File[] mPaths;
    private final IOutputParser mParser;
    private final ArrayList<String> mCommandOutput = new ArrayList<String>();

    private String mExecutionDir;
    private INotifier mNotifier;
    private boolean mbBlockExecution = false;
    private boolean mbCancelOnError = true;
    private String mSol;
    private String mEol;
    private String mComments;
    private String mCommentsFilePath;
}
