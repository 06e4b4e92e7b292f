/*
 * Switches a workspace selector to a point in time and returns the resulting selector text.
 * execute runs a command in the workspace client path with a single --atdate argument built from
 * the stored date. It then hands the output string to a fresh GetSelectorParser, just as the plain
 * selector query does.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetSelectorParser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ManipulateSelectorCommand
{
    public ManipulateSelectorCommand(WorkspaceInfo workspaceInfo, Date date)
    {
        mWorkspaceInfo = workspaceInfo;
        mDate = date;
    }

    public String execute() throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(51,
            mWorkspaceInfo.getClientPath(), 
            buildCommandParameters(mDate));

        GetSelectorParser parser = new GetSelectorParser();

        PlasticShell.execute(cmd);
        parser.parse(cmd.getCommandOutputStr(), null, true);

        return parser.getSelector();
    }

    private String[] buildCommandParameters(Date date)
    {
        // The pattern carries no zone, so the date is written in the JVM default time zone. A new
        // formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat date_formatter =
                new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss");

        StringBuffer sb = new StringBuffer();

        sb.append("--atdate=");
        sb.append(date_formatter.format(date));

        // Returns a one-element array, so the date option is the command's only argument.
        return new String[]{sb.toString()};
    }

    private WorkspaceInfo mWorkspaceInfo;
    private Date mDate;
}
