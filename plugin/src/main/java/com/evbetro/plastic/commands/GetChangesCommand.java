/*
 * Asks for the pending changes under a base path and returns the list that ChangesParser produces.
 * Callers combine the single-bit flags into an options mask. execute turns each set bit into its
 * switch, in a fixed order after the base path. It runs the command through the supplied ephemeral
 * shell, or the static PlasticShell when that is null, and stores the parsed list. The static
 * getChanges helpers combine construction, execution and retrieval in one call.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.ChangesParser;

import java.util.ArrayList;
import java.util.List;

public class GetChangesCommand {
    // Option flags, combined as a bit mask
    public static final int FIND_ADDED =
            1 << 0;
    public static final int FIND_DELETED =
            1 << 1;
    public static final int FIND_MOVED =
            1 << 2;
    public static final int FIND_CHECKOUTS =
            1 << 3;
    public static final int FIND_COPIED =
            1 << 4;
    public static final int FIND_REPLACED =
            1 << 5;
    public static final int FIND_CHANGED =
            1 << 6;
    public static final int FIND_PRIVATES =
            1 << 7;
    public static final int FIND_LOCALLY_DELETED =
            1 << 8;
    public static final int CALCULATE_LOCAL_MOVES =
            1 << 9;
    public static final int SHOW_IGNORED =
            1 << 10;
    public static final int CUT_IGNORED =
            1 << 11;

    public static final int FIND_DIR_WITH_CHANGES = (1 << 12);

    /**
     * Composite masks are unions of the single bits. This one covers bits 0 to 5, value 63.
     */
    public static final int FIND_CONTROLLED_CHANGES =
            FIND_ADDED |
                    FIND_DELETED |
                    FIND_MOVED |
                    FIND_CHECKOUTS |
                    FIND_COPIED |
                    FIND_REPLACED;

    /**
     * Value 1023, bits 0 to 9. It leaves out both ignored flags and FIND_DIR_WITH_CHANGES.
     */
    public static final int FIND_ALL_CHANGES =
            FIND_CONTROLLED_CHANGES |
                    FIND_CHANGED |
                    FIND_PRIVATES |
                    FIND_LOCALLY_DELETED |
                    CALCULATE_LOCAL_MOVES;

    /**
     * Adds bits 6 and 7 to the controlled changes, giving 255.
     */
    public static final int FIND_STATUS_CHANGES =
            FIND_CONTROLLED_CHANGES |
                    FIND_CHANGED |
                    FIND_PRIVATES;

    /**
     * Value 3072, bits 10 and 11, so both --ignored and --cutignored are passed.
     */
    public static final int SHOW_CUT_IGNORED =
            SHOW_IGNORED |
                    CUT_IGNORED;

    /**
     * Each switch pairs with one flag above. That pairing exists only in addOptions, so a new flag
     * needs a new branch there.
     */
    private final static String FIND_AD_CM_PARAM = "--added";
    private final static String FIND_CO_CM_PARAM = "--checkout";
    private final static String FIND_CP_CM_PARAM = "--copied";
    private final static String FIND_RP_CM_PARAM = "--replaced";
    private final static String FIND_DE_CM_PARAM = "--deleted";
    private final static String FIND_MV_CM_PARAM = "--moved";
    private final static String FIND_CH_CM_PARAM = "--changed";
    private final static String FIND_LD_CM_PARAM = "--localdeleted";
    private final static String FIND_LM_CM_PARAM = "--localmoved";
    private final static String FIND_PR_CM_PARAM = "--private";
    private final static String SHOW_IG_CM_PARAM = "--ignored";
    private final static String CUT_IG_CM_PARAM = "--cutignored";

    private final static String FIND_DIR_WITH_CHANGES_PARAM = "--dirwithchanges";

    public GetChangesCommand(String basePath, int options) {
        mBasePath = basePath;

        mOptions = options;
    }

    public void execute() throws PlasticException {
        execute(null);
    }

    public void execute(PlasticEphemeralShell plasticEphemeralShell) throws PlasticException {
        // Cleared first, so if the command throws, getChanges returns null instead of a previous
        // run's list.
        mResult = null;

        ArrayList parameters = new ArrayList();
        // The base path is both the first argument and the command's working path.
        parameters.add(mBasePath);

        addOptions(parameters);

        PlasticCommand cmd =
                new PlasticCommand(
                        57,
                        mBasePath,
                        (String[]) parameters.toArray(new String[parameters.size()]));

        if (plasticEphemeralShell == null)
            PlasticShell.execute(cmd);
        else
            plasticEphemeralShell.execute(cmd);

        // The cast expects the parser attached to this command to be a ChangesParser.
        mResult = ((ChangesParser) cmd.getParser()).getChanges();
    }

    /**
     * Null before any execute call, and after one that threw.
     */
    public List getChanges() {
        return mResult;
    }

    public static List getChanges(String basePath, int options)
            throws PlasticException {
        GetChangesCommand cmd = new GetChangesCommand(basePath, options);
        cmd.execute();
        return cmd.getChanges();
    }

    public static List getChanges(
            String basePath, int options, PlasticEphemeralShell plasticEphemeralShell)
            throws PlasticException {
        GetChangesCommand cmd = new GetChangesCommand(basePath, options);
        cmd.execute(plasticEphemeralShell);
        return cmd.getChanges();
    }

    /**
     * Appends one switch per set flag, in this fixed order whatever order the caller combined them
     * in. For example, FIND_PRIVATES | FIND_ADDED (129) yields --added and then --private.
     */
    private void addOptions(ArrayList result) {
        if (containsOption(FIND_ADDED))
            result.add(FIND_AD_CM_PARAM);

        if (containsOption(FIND_DELETED))
            result.add(FIND_DE_CM_PARAM);

        if (containsOption(FIND_MOVED))
            result.add(FIND_MV_CM_PARAM);

        if (containsOption(FIND_CHECKOUTS))
            result.add(FIND_CO_CM_PARAM);

        if (containsOption(FIND_COPIED))
            result.add(FIND_CP_CM_PARAM);

        if (containsOption(FIND_REPLACED))
            result.add(FIND_RP_CM_PARAM);

        if (containsOption(FIND_CHANGED))
            result.add(FIND_CH_CM_PARAM);

        if (containsOption(FIND_PRIVATES))
            result.add(FIND_PR_CM_PARAM);

        if (containsOption(FIND_LOCALLY_DELETED))
            result.add(FIND_LD_CM_PARAM);

        if (containsOption(CALCULATE_LOCAL_MOVES))
            result.add(FIND_LM_CM_PARAM);

        if (containsOption(SHOW_IGNORED))
            result.add(SHOW_IG_CM_PARAM);

        if (containsOption(CUT_IGNORED))
            result.add(CUT_IG_CM_PARAM);

        if (containsOption(FIND_DIR_WITH_CHANGES))
            result.add(FIND_DIR_WITH_CHANGES_PARAM);
    }

    /**
     * True only when every bit of opt is set in mOptions. With mOptions 3, FIND_ADDED (1) matches
     * and FIND_MOVED (4) does not.
     */
    private boolean containsOption(int opt) {
        return (mOptions & opt) == opt;
    }

    private final String mBasePath;
    private final int mOptions;
    private List mResult;
}
