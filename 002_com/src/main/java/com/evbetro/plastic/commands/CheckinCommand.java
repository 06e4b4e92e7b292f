/*
 * Commits the changes under a working directory with a message, through either the static
 * PlasticShell or a supplied PlasticEphemeralShell. Every public execute builds its arguments with
 * getCommand and runs them through the private execute. That method then reads the new changeset
 * and the root repository changeset number from the command's CheckInParser. The changeset is
 * returned, and the root number is kept for getRootRepoCsetNum, which stays null until an execute
 * call succeeds.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.CheckInParser;

import java.io.File;

/**
 * Commits changes to the current repository
 */

public class CheckinCommand {

    private File mWkDir;
    private String mMessage;
    private String mResultChangeset;
    private String mRootRepoCsetNum;

    public CheckinCommand(File wkDir, String message) {
        mWkDir = wkDir;
        mMessage = message;
    }

    public String execute() throws PlasticException {
        return execute(null);
    }

    public String execute(PlasticEphemeralShell shell) throws PlasticException {
        PlasticCommand cmd = getCommand(new String[0]);

        return execute(cmd, shell);
    }

    /**
     * Always runs through the static PlasticShell, since no ephemeral shell can be passed here.
     */
    public String executeAndDontFailIfEmpty() throws PlasticException {
        PlasticCommand cmd = getCommand(new String[] {"--dontfailifempty"});

        return execute(cmd, null);
    }

    /**
     * A null shell selects the static PlasticShell. The cast of getParser to CheckInParser throws
     * ClassCastException if the command was given any other parser.
     */
    private String execute(
            PlasticCommand cmd,
            PlasticEphemeralShell shell) throws PlasticException {
        if (shell == null) {
            PlasticShell.execute(cmd);
        } else {
            shell.execute(cmd);
        }

        mResultChangeset = ((CheckInParser)cmd.getParser()).getResultChangeset();
        mRootRepoCsetNum = ((CheckInParser)cmd.getParser()).getRootRepoResultCsetNum();

        return mResultChangeset;
    }

    public String getRootRepoCsetNum() {
        return mRootRepoCsetNum;
    }

    /**
     * Extra flags come first, then the quoted message, then "." as the target. For example,
     * {"--dontfailifempty"} with message "fix" gives ["--dontfailifempty", "-c='fix'", "."].
     */
    private PlasticCommand getCommand(String[] extraParams) {
        String []params = new String[extraParams.length + 2];

        for (int i = 0; i < extraParams.length; i++) {
            params[i] = extraParams[i];
        }

        params[params.length - 2] =
                String.format("-c='%s'", mMessage);
        params[params.length - 1] = ".";

        return new PlasticCommand(
                2,
                mWkDir.getAbsolutePath(),
                params);
    }
}
