/*
 * Reads the single line describing what the workspace is working on: a numeric mode, an object
 * name and a repository spec.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.WorkspaceWorkingInfo;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/*  Workspace working info output format
        modedef#_#sepobjectnamedef#_#seprepositoryspec

    mode: 1 branch, 2 label, 3 changeset
*/
public class GetWorkspaceWorkingInfoParser extends MachineReadableParser
{
    /**
     * Each line replaces the previous value, so the last line read wins.
     */
    private WorkspaceWorkingInfo mWorkspaceWorkingInfo;

    /**
     * Null before any line.
     */
    public WorkspaceWorkingInfo getWorkspaceWorkingInfo()
    {
        return mWorkspaceWorkingInfo;
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier)
        throws PlasticException
    {
        // The split keeps empty fields, so a separator inside the name or the spec gives more than
        // three fields and is rejected.
        if (fields.length != 3)
            throw new PlasticException("Bad workspace working info format: " + line);

        // For "1def#_#sepmaindef#_#seprepo" the mode is 1, the name "main" and the spec "repo".
        mWorkspaceWorkingInfo = new WorkspaceWorkingInfo(parseInt(fields[0], line), fields[1], fields[2]);
    }
}
