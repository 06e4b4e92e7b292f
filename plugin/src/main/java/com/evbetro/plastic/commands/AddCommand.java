/*
 * Wraps the add operation for a single path. getCommand builds a PlasticCommand that uses the path
 * as both its working path and its only argument. The execute overloads run it through either the
 * static PlasticShell or a supplied ephemeral shell.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;

public class AddCommand {

    public AddCommand(String path) {
        mPath = path;
    }

    public void execute()
            throws PlasticException {
        PlasticShell.execute(getCommand());
    }

    public void execute(PlasticEphemeralShell shell)
            throws PlasticException {
        shell.execute(getCommand());
    }

    /**
     * Builds a new command on every call. Nothing is read back from it afterwards.
     */
    public PlasticCommand getCommand() {
        ArrayList parameters = new ArrayList();
        parameters.add(mPath);

        return new PlasticCommand(
                1,
                mPath,
                (String[]) parameters.toArray(new String[parameters.size()]));
    }

    private String mPath;
}
