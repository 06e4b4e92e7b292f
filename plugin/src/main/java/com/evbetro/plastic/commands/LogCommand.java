/*
 * Reads the changeset log of a workspace, optionally limited by start and end changeset specs. The
 * shorter constructors pass null for the bounds they omit. execute sends each bound only when it
 * is set, runs the command in the workspace client path with start and new-line record markers,
 * and returns whatever the reused LogParser produces.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.LogParser;

import java.util.ArrayList;

public class LogCommand
{
    public LogCommand(WorkspaceInfo workspaceInfo)
    {
        this(workspaceInfo, null, null);
    }

    public LogCommand(WorkspaceInfo workspaceInfo, String fromChangesetFullSpec)
    {
        this(workspaceInfo, fromChangesetFullSpec, null);
    }

    public LogCommand(WorkspaceInfo workspaceInfo, String fromChangesetFullSpec,
            String toChangesetFullSpec)
    {
        mWorkspaceInfo = workspaceInfo;
        mFromChangeset = fromChangesetFullSpec;
        mToChangeset = toChangesetFullSpec;

        mParser = new LogParser();
    }

    public ArrayList execute() throws PlasticException
    {
        ArrayList<String> parameters = new ArrayList<String>();

        // Order matters: the end spec goes first as a bare argument, and the start spec follows as
        // a --from option. With end E and start S the arguments are E, then --from=S; with neither
        // the array is empty.
        if (mToChangeset != null)
            parameters.add(mToChangeset);

        if (mFromChangeset != null)
            parameters.add("--from=" + mFromChangeset);

        PlasticCommand cmd = new PlasticCommand(45,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));

        cmd.setLineBounds("start@_@line", "new@_@line");
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        return mParser.parse();
    }

    private WorkspaceInfo mWorkspaceInfo;
    /**
     * These null initializers are overwritten by the constructor; they only document the default.
     */
    private String mFromChangeset = null;
    private String mToChangeset = null;

    private LogParser mParser;
}
