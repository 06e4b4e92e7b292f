/*
 * Runs a diff listing through cm between an optional base spec and a target spec, and turns the
 * parsed output into an array of DiffInfo. Construction only stores the specs and a for-applying
 * flag. execute builds the argument list, runs it on either a supplied ephemeral shell or the
 * shared PlasticShell, and feeds the captured output to a parser held by the instance.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.DiffInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.DiffParser;
import com.evbetro.plastic.query.DateFormatParameter;

import java.util.ArrayList;

public class DiffCommand
{
    /**
     * Single-spec form: there is no base spec and no --forapplying switch.
     */
    public DiffCommand(String csSpec)
    {
        this(null, csSpec, false);
    }

    public DiffCommand(String baseCsSpec, String csSpec, boolean bForApplying)
    {
        mBaseObjectSpec=baseCsSpec;
        mObjectSpec=csSpec;
        mbForApplying=bForApplying;

        mParser=new DiffParser();
        mDiffResult = null;
    }

    public void execute() throws PlasticException
    {
        execute(null);
    }

    public void execute(PlasticEphemeralShell ephShell) throws PlasticException
    {
        PlasticCommand cmd=new PlasticCommand(7, "", getParams());

        if (ephShell == null)
        {
            PlasticShell.execute(cmd);
        }
        else
        {
            ephShell.execute(cmd);
        }

        mParser.setContent(cmd.getCommandOutput());
        ArrayList diffs=mParser.parse();

        // The parsed list is copied into a typed array that replaces any earlier result; until
        // execute succeeds, getResultDiffs returns null.
        DiffInfo[] dfArray=new DiffInfo[diffs.size()];
        diffs.toArray(dfArray);

        mDiffResult=dfArray;
    }

    public DiffInfo[] getResultDiffs()
    {
        return mDiffResult;
    }

    /**
     * Argument order is fixed: format, --repositorypaths, optional --forapplying, optional base
     * spec, date format, and then the target spec last. For new DiffCommand("cs:10") this gives
     * four arguments: the format, --repositorypaths, the date parameter and cs:10.
     */
    private String[] getParams()
    {
        ArrayList args=new ArrayList();
        args.add(DIFF_FORMAT_PARAMETER);
        args.add(CMD_DIFF_ARG_REPO_PATHS);

        if(mbForApplying)
        {
            args.add(CMD_DIFF_ARG_FOR_APPLYING);
        }

        if (mBaseObjectSpec != null)
        {
            args.add(mBaseObjectSpec);
        }
        args.add(DateFormatParameter.getDateFormatParameter());
        args.add(mObjectSpec);
        String[] realArgs=new String[args.size()];
        args.toArray(realArgs);
        return realArgs;
    }

    private String mBaseObjectSpec;
    private String mObjectSpec;
    private boolean mbForApplying;
    private DiffParser mParser;
    private DiffInfo[] mDiffResult;

    // Format to use when calling cm
    private static final String DIFF_FORMAT_PARAMETER =
        "--format=" +
        "{type}{status} " +
        "{revid} " +
        "{parentrevid} " +
        "{baserevid} " +
        "{repository} " +
        "{path} " +
        "{srccmpath} " +
        "{fsprotection} " +
        "{srcfsprotection} " +
        "{owner} " +
        "{date}";

    private static final String CMD_DIFF_ARG_FOR_APPLYING = "--forapplying";
    private static final String CMD_DIFF_ARG_REPO_PATHS = "--repositorypaths";
}
