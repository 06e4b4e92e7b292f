/*
 * Runs a cm command that takes specs of the form spec;outputPath. Each constructor builds either
 * one such spec or a batch of ready-made specs, and BuildCommand turns that into a command whose
 * last argument is --symlink. execute runs it on a given ephemeral shell or on PlasticShell and
 * reads no output.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.List;

public class GetFileCommand
{
    /**
     * Runs with a null execution directory.
     */
    public GetFileCommand(final String csSpec, final String outputPath)
    {
        this(null, csSpec, outputPath);
    }

    public GetFileCommand(final String executionDir, final String csSpec,
            final String outputPath)
    {
        mExecutionDir = executionDir;
        // mOutputPath must be assigned before getCatSpec runs, because the spec it builds appends
        // the output path; swapping the two lines would append the text null.
        mOutputPath = outputPath;
        mCatSpec = getCatSpec(csSpec);
    }

    public GetFileCommand(final String executionDir, final String revId,
            final String repSpec, final String outputPath)
    {
        mExecutionDir = executionDir;
        mOutputPath = outputPath;
        mCatSpec = getRevIdFullSpec(revId, repSpec);
    }

    /**
     * Batch form: the list's items, cast to String, followed by --symlink, so a two-item list
     * gives a three-element array. The execution directory stays null and mCatSpec is not set.
     */
    public GetFileCommand(final List csSpecs)
    {
        mBatchArgs = new String[csSpecs.size() + 1];

        for (int i = 0; i < csSpecs.size(); i++)
            mBatchArgs[i] = (String) csSpecs.get(i);

        mBatchArgs[mBatchArgs.length - 1] = CMD_CAT_ARG_SYMLINK;
    }

    public void execute() throws PlasticException
    {
        execute(null);
    }

    public void execute(PlasticEphemeralShell ephShell) throws PlasticException
    {
        PlasticCommand cmd = BuildCommand();

        if (ephShell == null)
        {
            PlasticShell.execute(cmd);
            return;
        }
        ephShell.execute(cmd);
    }

    /**
     * Rewrites a branch-based spec of exactly three #-separated parts into a changeset spec, and
     * keeps other specs as they are. For a.txt#br:/main#7 the parts are a.txt, br:/main and 7,
     * giving a.txt#cs:7;out with output path out. A third part of LAST in any case, or a different
     * part count, keeps the original spec.
     */
    private String getCatSpec(String csSpec)
    {
        if (!csSpec.contains(BRANCH_SPEC_PREFIX))
            return csSpec + ";" + mOutputPath;

        String[] specParts = csSpec.split(REVISION_SEPARATOR);

        if (specParts.length != PARTS_COUNT_WITHOUT_CHANGESET)
            return csSpec + ";" + mOutputPath;

        if (REVISION_LAST.equalsIgnoreCase(specParts[2]))
            return csSpec + ";" + mOutputPath;

        String catSpec = specParts[0] + REVISION_SEPARATOR +
                CHANGESET_SPEC_PREFIX + specParts[2];

        return catSpec + ";" + mOutputPath;
    }

    /**
     * For revision id 42, repository spec myrep and output path out, this yields
     * revid:42@myrep;out.
     */
    private String getRevIdFullSpec(String revId, String repSpec)
    {
        return String.format("%s%s@%s;%s", REVID_SPEC_PREFIX, revId, repSpec,
                mOutputPath);
    }

    private PlasticCommand BuildCommand()
    {
        // A non-null batch array takes precedence; only the list constructor sets it.
        if (mBatchArgs != null)
            return new PlasticCommand(18,
                    mExecutionDir, mBatchArgs);
        else
            return new PlasticCommand(18,
                    mExecutionDir, new String[] { mCatSpec,
                            CMD_CAT_ARG_SYMLINK });
    }

    private String mExecutionDir;
    private String mOutputPath;
    private String mCatSpec;
    private String[] mBatchArgs;

    private static final String REVISION_LAST = "LAST";
    private static final String REVISION_SEPARATOR = "#";
    private static final String BRANCH_SPEC_PREFIX = "br:/";
    private static final String CHANGESET_SPEC_PREFIX = "cs:";
    private static final String REVID_SPEC_PREFIX = "revid:";
    private static final String CMD_CAT_ARG_SYMLINK = "--symlink";
    private static final int PARTS_COUNT_WITHOUT_CHANGESET = 3;
}
