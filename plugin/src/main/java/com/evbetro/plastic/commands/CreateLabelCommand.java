/*
 * Creates a label with comments, optionally pinned to a changeset, from a given execution path.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

public class CreateLabelCommand {

    private String mChangeset;
    private String mComments;
    private String mNewLabelName;
    private String mExecutionPath;

    public CreateLabelCommand(
        String labelName,
        String comments,
        String changeset,
        String executionPath)
    {
        mNewLabelName = labelName;
        mExecutionPath = executionPath;
        mComments = comments;
        mChangeset = changeset;
    }

    public void Execute() throws PlasticException {
        // Always passes two arguments. When no changeset is given, the second one is an empty
        // string rather than being left out.
        PlasticCommand cmd = new PlasticCommand(
            23,
            mExecutionPath,
            new String[] {
                   mNewLabelName,
                   getChangesetParam() 
            });
       
        cmd.setComments(mComments);

        PlasticShell.execute(cmd);
    }

    /**
     * Null and empty changesets are treated alike. For example, "42" gives "--changeset=42".
     */
    private String getChangesetParam() {
        if (mChangeset == null || mChangeset.equals(""))
            return "";

        return "--changeset=" + mChangeset;
    }
}
