/*
 * Checks in everything under a working directory and keeps the parsed outcome. Each public execute
 * variant builds a command whose last two arguments are the quoted message and ".", and the second
 * variant puts --dontfailifempty first. The command runs through the given shell, or through the
 * static PlasticShell when that shell is null. CheckInParser then fills the result fields, so the
 * getters hold values only after an execute call.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.CheckInParser;

import java.io.File;

public class CheckinCommand {
    public CheckinCommand(File wkDir, String message) {
        mWkDir = wkDir;
        mMessage = message;
    }

    public String execute() throws PlasticException {
        // A null shell makes the private execute fall back to the static PlasticShell.
        return execute(null);
    }

    public String execute(PlasticEphemeralShell shell) throws PlasticException {
        String[] noParams = new String[0];
        PlasticCommand cmd = getCommand(noParams);
        return execute(cmd, shell);
    }

    public String executeAndDontFailIfEmpty() throws PlasticException {
        return executeAndDontFailIfEmpty(null);
    }

    public String executeAndDontFailIfEmpty(PlasticEphemeralShell shell) throws PlasticException {
        String[] onlyDontFailIfEmpty = {"--dontfailifempty"};
        PlasticCommand cmd = getCommand(onlyDontFailIfEmpty);
        return execute(cmd, shell);
    }

    private String execute(
            PlasticCommand cmd, PlasticEphemeralShell shell) throws PlasticException {

        if (shell == null)
            PlasticShell.execute(cmd);
        else
            shell.execute(cmd);

        // The cast expects this command code to carry a CheckInParser; any other parser type would
        // throw ClassCastException.
        CheckInParser parser = (CheckInParser) cmd.getParser();

        mIsEmptyCheckin = parser.isEmptyCheckin();
        // On an empty check-in, the parser is not asked for changesets. Both results become "",
        // and execute returns "".
        mResultChangeset = mIsEmptyCheckin ? "" : parser.getResultChangeset();
        mRootRepoCsetNum = mIsEmptyCheckin ? "" : parser.getRootRepoResultCsetNum();

        return mResultChangeset;
    }

    public String getRootRepoCsetNum() {
        return mRootRepoCsetNum;
    }

    public boolean isIsEmptyCheckin() {
        return mIsEmptyCheckin;
    }

    private PlasticCommand getCommand(String[] params) {
        // Leaves room for the caller's params plus the message and the path. For example, one
        // param gives {"--dontfailifempty", "-c='msg'", "."}, and none gives {"-c='msg'", "."}.
        String[] cmdArgs = new String[params.length + 2];
        for (int i = 0; i < params.length; i++) {
            cmdArgs[i] = params[i];
        }

        cmdArgs[cmdArgs.length - 2] = String.format("-c='%s'", mMessage);

        // '.' is relative to the working directory the command runs in
        cmdArgs[cmdArgs.length - 1] = ".";

        return new PlasticCommand(
                2,
                mWkDir.getAbsolutePath(),
                cmdArgs);
    }

    private File mWkDir;
    private String mMessage;

    private String mResultChangeset;
    private String mRootRepoCsetNum;
    private boolean mIsEmptyCheckin;
}
