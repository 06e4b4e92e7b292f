/*
 * Runs a merge query in a workspace through cm and returns the MergeResult its parser builds. The
 * arguments are the merge source spec, then optional --mergeresultfile= and --solvedconflictsfile=
 * switches built by GetFileBasedParameters, then caller-supplied options. The static FindMerges
 * overloads fill in defaults (empty file names, no options, the shared shell) and run construct,
 * execute and getMergeResult in one call. execute uses a given ephemeral shell or falls back to
 * PlasticShell.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.MergeParser;

import java.util.ArrayList;
import java.util.Collections;

public class FindMergeCommand
{
    /**
     * mergeOptions must not be null, because execute passes it to Collections.addAll, which throws
     * NullPointerException on a null array; an empty array adds nothing.
     */
    public FindMergeCommand(final WorkspaceInfo workspaceInfo,
                            final String mergeSourceSpec,
                            final String mergeResultFile,
                            final String solvedConflictsFile,
                            final String[] mergeOptions)
    {
        mWorkspaceInfo = workspaceInfo;
        mMergeSourceSpec = mergeSourceSpec;
        mMergeResultFile = mergeResultFile;
        mSolvedConflictsFile = solvedConflictsFile;
        mMergeOptions = mergeOptions;
    }

    public void execute() throws PlasticException
    {
        execute(null);
    }

    /**
     * Executes a 'merge' 'cm' command using an Ephemeral shell if available.
     * @param ephemeralShell - pass a Ephemeral shell, if null it uses the Plastic shell instead.
     * @throws PlasticException - thrown if the PlasticCommand cannot be executed.
     */
    public void execute(PlasticEphemeralShell ephemeralShell) throws PlasticException
    {
        // Reset before running, so a thrown PlasticException leaves getMergeResult returning null.
        mResult = null;

        // Arguments of the cm command.
        ArrayList<String> parameters = new ArrayList<String>();
        // The source spec always comes first. For source br:/main with result file r.txt, and no
        // solved-conflicts file or options, the arguments are br:/main and
        // --mergeresultfile=r.txt.
        parameters.add(mMergeSourceSpec);
        Collections.addAll(parameters, GetFileBasedParameters(mMergeResultFile, mSolvedConflictsFile));
        Collections.addAll(parameters, mMergeOptions);

        // Create the command
        final PlasticCommand cmd = new PlasticCommand(20,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));

        // Execute
        if (ephemeralShell == null)
            PlasticShell.execute(cmd);
        else
            ephemeralShell.execute(cmd);

        // The result comes from the parser attached to the command; the cast throws
        // ClassCastException if that parser is not a MergeParser.
        mResult = ((MergeParser) cmd.getParser()).getMergeResult();
    }

    /**
     * Package-private helper that turns each non-null, non-empty file name into a switch with the
     * name appended, putting the result-file switch first. If both names are null or empty it
     * returns an empty array, so callers can always pass the result to Collections.addAll.
     */
    static String[] GetFileBasedParameters(final String mergeResultFile, final String solvedConflictsFile)
    {
        ArrayList<String> fileBasedParams = new ArrayList<String>();

        if (!isNullOrEmpty(mergeResultFile))
            fileBasedParams.add(MERGE_RESULT_FILE_PARAM + mergeResultFile);

        if (isNullOrEmpty(solvedConflictsFile))
            return fileBasedParams.toArray(new String[0]);

        fileBasedParams.add(SOLVED_CONFLICTS_FILE_PARAM + solvedConflictsFile);

        return fileBasedParams.toArray(new String[0]);
    }

    private static boolean isNullOrEmpty(String string)
    {
        if (string == null || string.length() == 0)
        {
            return true;
        }
        return false;
    }

    public MergeResult getMergeResult()
    {
        return mResult;
    }

    public static MergeResult FindMerges(final WorkspaceInfo wkInfo, final String mergeSrc) throws PlasticException
    {
        return FindMerges(wkInfo, mergeSrc, null);
    }

    public static MergeResult FindMerges(final WorkspaceInfo wkInfo,
                                         final String mergeSrc,
                                         final PlasticEphemeralShell ephemeralShell) throws PlasticException
    {
        // Empty strings mean no file-based switches, because isNullOrEmpty treats them like null.
        final String mergeResultFile = "";
        final String solvedConflictsFile = "";
        return FindMerges(wkInfo, mergeSrc, mergeResultFile, solvedConflictsFile, ephemeralShell);
    }

    public static MergeResult FindMerges(final WorkspaceInfo wkInfo,
                                         final String mergeSrc,
                                         final String mergeResultFile,
                                         final String solvedConflictsFile) throws PlasticException

    {
        return FindMerges(wkInfo, mergeSrc, mergeResultFile, solvedConflictsFile, null);
    }

    public static MergeResult FindMerges(final WorkspaceInfo wkInfo,
                                         final String mergeSrc,
                                         final String mergeResultFile,
                                         final String solvedConflictsFile,
                                         final PlasticEphemeralShell ephemeralShell)
            throws PlasticException

    {
        // An empty array rather than null, because execute adds the options with
        // Collections.addAll.
        final String[] mergeOptions = new String[0]; //no command options
        final FindMergeCommand cmd = new FindMergeCommand(wkInfo, mergeSrc, mergeResultFile, solvedConflictsFile, mergeOptions);
        cmd.execute(ephemeralShell);
        return cmd.getMergeResult();
    }


    /////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////
    private final WorkspaceInfo mWorkspaceInfo;
    private final String mMergeSourceSpec;
    private final String mMergeResultFile;
    private final String mSolvedConflictsFile;
    private MergeResult mResult;
    private String[] mMergeOptions;

    private static final String MERGE_RESULT_FILE_PARAM = "--mergeresultfile=";
    private static final String SOLVED_CONFLICTS_FILE_PARAM = "--solvedconflictsfile=";
}
