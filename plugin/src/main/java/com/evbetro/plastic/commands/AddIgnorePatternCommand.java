/*
 * Adds or removes ignore patterns by turning the constructor arguments into a flat parameter list
 * and running it through PlasticShell without reading any output.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;
import java.util.Arrays;

public class AddIgnorePatternCommand {

    String []mPatterns;
    String mWorkspacePath;
    boolean mbApplyToAllWorkspaces;
    int mMode;

    public static final int ADD_MODE = 0;
    public static final int REMOVE_MODE = 1;

    public AddIgnorePatternCommand(
         String[] patterns,
         String workspacePath,
         boolean bApplyToAllWorkspaces,
         int mode)
    {
        mPatterns = patterns;
        mWorkspacePath = workspacePath;
        mbApplyToAllWorkspaces = bApplyToAllWorkspaces;
        mMode = mode;
    }

    public void execute() throws PlasticException {
        String []cmdParameters = getParameters();
        PlasticCommand cmd = new PlasticCommand(65, cmdParameters);
        PlasticShell.execute(cmd);
    }

    /**
     * The patterns come first, then the optional flags in a fixed order. Only REMOVE_MODE adds
     * --remove, so any other mode value acts as add. For example, {"*.tmp"}, workspace "/w", not
     * all workspaces and REMOVE_MODE give ["*.tmp", "--workspace=/w", "--remove"]. A null pattern
     * array makes Arrays.asList throw NullPointerException.
     */
    String[] getParameters() {
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(Arrays.asList(mPatterns));

        if (mWorkspacePath != null && !mWorkspacePath.equals(""))
            result.add(String.format("--workspace=%s", mWorkspacePath));

        if (mbApplyToAllWorkspaces)
            result.add("--allworkspaces");

        if (mMode == REMOVE_MODE)
            result.add("--remove");

        return result.toArray(new String[result.size()]);
    }
}
