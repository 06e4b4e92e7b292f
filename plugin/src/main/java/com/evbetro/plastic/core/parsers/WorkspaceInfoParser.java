/*
 * Turns each four-field line into a WorkspaceInfo appended to a list. A NOT_IN_WK line instead
 * throws CmNotInWorkspaceException carrying its second field. getWorkspaceInfo returns the first
 * entry, or null if none was parsed.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.CmNotInWorkspaceException;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceInfoParser extends MachineReadableParser {
    private static final String NOT_IN_WK_EX = "NOT_IN_WK";

    private ArrayList mWks = new ArrayList();

    public WorkspaceInfo getWorkspaceInfo()
    {
        // Returns null when no line has been parsed.
        return (mWks.size() == 0) ? null : (WorkspaceInfo) mWks.get(0);
    }

    public List getWorkspaces()
    {
        // Returns the internal list itself, not a copy made here.
        return mWks;
    }

    protected void doParseFields(
        String[] fields, String line, INotifier notifier)
            throws PlasticException
    {
        // Checked before the field count, so a NOT_IN_WK line needs only two fields.
        if (fields[0].equals(NOT_IN_WK_EX))
            throw new CmNotInWorkspaceException(fields[1]);

        if (fields.length != 4)
            throw new PlasticException("Bad workspace info format: " + line);

        mWks.add(new WorkspaceInfo(fields[0], fields[1], fields[2], fields[3]));
    }
}
