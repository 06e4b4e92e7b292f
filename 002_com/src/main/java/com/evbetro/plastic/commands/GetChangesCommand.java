/*
 * Builds and runs a change-listing cm invocation for a base path, turning a bit mask of option
 * flags into command-line switches and collecting the parsed list of changes. The constructor
 * fixes the path and the mask. execute assembles the arguments, hands the command to the shared
 * PlasticShell, and then reads the result from the command's own parser, which must be a
 * ChangesParser. The static getChanges runs the construct, execute and read sequence in one call.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.ChangesParser;

import java.util.ArrayList;
import java.util.List;

public class GetChangesCommand
{
    /**
     * Each single option is a distinct power of two, so options combine with bitwise OR and are
     * tested independently in addOptions. A new flag needs the next unused bit (8192) and its own
     * test there.
     */
    public static final int FIND_ADDED = 1;
    public static final int FIND_DELETED = 2;
    public static final int FIND_MOVED = 4;
    public static final int FIND_CHECKOUTS = 8;
    public static final int FIND_COPIED = 16;
    public static final int FIND_REPLACED = 32;
    public static final int FIND_CHANGED = 64;
    public static final int FIND_PRIVATES = 128;

    public static final int FIND_LOCALLY_DELETED = 256;
    public static final int CALCULATE_LOCAL_MOVES = 512;
    public static final int SHOW_IGNORED = 1024;
    public static final int CUT_IGNORED = 2048;
    public static final int FIND_DIR_WITH_CHANGES = 4096;

    /**
     * These are composite masks. This one is 63 (bits 1 through 32). FIND_STATUS_CHANGES adds 64
     * and 128 for 255, FIND_ALL_CHANGES further adds 256 and 512 for 1023, and SHOW_CUT_IGNORED is
     * 1024 | 2048 = 3072. None of them includes FIND_DIR_WITH_CHANGES.
     */
    public static final int FIND_CONTROLLED_CHANGES = FIND_ADDED | FIND_DELETED | FIND_MOVED | FIND_CHECKOUTS |
                                                      FIND_COPIED | FIND_REPLACED;
    public static final int FIND_ALL_CHANGES = FIND_ADDED | FIND_DELETED | FIND_MOVED | FIND_CHECKOUTS | FIND_COPIED
            | FIND_REPLACED | FIND_CHANGED | FIND_PRIVATES | FIND_LOCALLY_DELETED | CALCULATE_LOCAL_MOVES;
    public static final int FIND_STATUS_CHANGES = FIND_ADDED | FIND_DELETED | FIND_MOVED | FIND_CHECKOUTS | FIND_COPIED
            | FIND_REPLACED | FIND_CHANGED | FIND_PRIVATES;
    public static final int SHOW_CUT_IGNORED = SHOW_IGNORED | CUT_IGNORED;

    public GetChangesCommand(final String basePath, final int options)
    {
        mBasePath = basePath;
        mOptions = options;
    }

    public void execute() throws PlasticException
    {
        // Cleared first so that a failing execution leaves getChanges returning null instead of a
        // previous run's list.
        mResult = null;

        // Arguments of the cm command.
        ArrayList<String> parameters = new ArrayList<String>();
        // The base path always comes ahead of every switch; with an options value of 0 it is the
        // only argument.
        parameters.add(mBasePath);
        addOptions(parameters);

        // Create the command
        final PlasticCommand cmd = new PlasticCommand(57,
                mBasePath,
                parameters.toArray(new String[parameters.size()]));

        PlasticShell.execute(cmd);
        // The result is taken from the parser attached to the command, not from one owned here.
        // The cast throws ClassCastException if that parser is not a ChangesParser.
        mResult = ((ChangesParser) cmd.getParser()).getChanges();
    }

    /**
     * Returns null until execute has completed successfully.
     */
    public List getChanges()
    {
        return mResult;
    }

    public static List getChanges(final String basePath, final int options) throws PlasticException
    {
        final GetChangesCommand cmd = new GetChangesCommand(basePath, options);
        cmd.execute();
        return cmd.getChanges();
    }

    /**
     * Appends one switch per set flag, in the fixed order of these tests. For example, options 129
     * (FIND_ADDED | FIND_PRIVATES) yields --added then --private, and FIND_STATUS_CHANGES (255)
     * yields eight switches, from --added through --private.
     */
    private void addOptions(final ArrayList parameters)
    {
        if (containsOption(FIND_ADDED))
        {
            parameters.add(FIND_AD_CM_PARAM);
        }
        if (containsOption(FIND_DELETED))
        {
            parameters.add(FIND_DE_CM_PARAM);
        }
        if (containsOption(FIND_MOVED))
        {
            parameters.add(FIND_MV_CM_PARAM);
        }
        if (containsOption(FIND_CHECKOUTS))
        {
            parameters.add(FIND_CO_CM_PARAM);
        }
        if (containsOption(FIND_COPIED))
        {
            parameters.add(FIND_CP_CM_PARAM);
        }
        if (containsOption(FIND_REPLACED))
        {
            parameters.add(FIND_RP_CM_PARAM);
        }
        if (containsOption(FIND_CHANGED))
        {
            parameters.add(FIND_CH_CM_PARAM);
        }
        if (containsOption(FIND_PRIVATES))
        {
            parameters.add(FIND_PR_CM_PARAM);
        }
        if (containsOption(FIND_LOCALLY_DELETED))
        {
            parameters.add(FIND_LD_CM_PARAM);
        }
        if (containsOption(CALCULATE_LOCAL_MOVES))
        {
            parameters.add(FIND_LM_CM_PARAM);
        }
        if (containsOption(SHOW_IGNORED))
        {
            parameters.add(SHOW_IG_CM_PARAM);
        }
        if (containsOption(CUT_IGNORED))
        {
            parameters.add(CUT_IG_CM_PARAM);
        }
        if(containsOption(FIND_DIR_WITH_CHANGES))
        {
            parameters.add(FIND_DIR_WITH_CHANGES_PARAM);
        }
    }

    private boolean containsOption(final int option)
    {
        // True only when every bit of option is set in the mask, so a composite such as
        // SHOW_CUT_IGNORED would need both of its bits. With mask 3 and option 1, 3 & 1 = 1 and
        // the test passes.
        return ((mOptions & option) == option);
    }

    private final String mBasePath;
    private final int mOptions;
    private List mResult;

    private static final String FIND_AD_CM_PARAM = "--added";
    private static final String FIND_CO_CM_PARAM = "--checkout";
    private static final String FIND_CP_CM_PARAM = "--copied";
    private static final String FIND_RP_CM_PARAM = "--replaced";
    private static final String FIND_DE_CM_PARAM = "--deleted";
    private static final String FIND_MV_CM_PARAM = "--moved";
    private static final String FIND_CH_CM_PARAM = "--changed";
    private static final String FIND_LD_CM_PARAM = "--localdeleted";
    private static final String FIND_LM_CM_PARAM = "--localmoved";
    private static final String FIND_PR_CM_PARAM = "--private";
    private static final String SHOW_IG_CM_PARAM = "--ignored";
    private static final String CUT_IG_CM_PARAM = "--cutignored";
    private static final String FIND_DIR_WITH_CHANGES_PARAM = "--dirwithchanges";
}
