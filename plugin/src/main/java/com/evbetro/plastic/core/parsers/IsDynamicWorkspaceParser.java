/*
 * Reads a "true" or "false" answer about the workspace. A NOT_IN_WK line becomes its own
 * exception, and any other text becomes an error.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.CmNotInWorkspaceException;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/*  Output format
        true | false
        NOT_IN_WKdef#_#sepmessage
*/
public class IsDynamicWorkspaceParser extends MachineReadableParser
{
    private static final String NOT_IN_WK_EX = "NOT_IN_WK";

    /**
     * Stays false until a "true" line is read; with several lines, the last one wins.
     */
    private boolean mIsDynamic = false;

    public boolean getIsDynamic()
    {
        return mIsDynamic;
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier)
        throws PlasticException
    {
        if (fields[0].equals(NOT_IN_WK_EX))
            throw new CmNotInWorkspaceException(fields[1]);

        // The comparison is case-sensitive, so "True" is also rejected. processError sets the
        // return value to -1 and throws the whole line, so mIsDynamic keeps its earlier value.
        if (!fields[0].equals("true") && !fields[0].equals("false"))
            processError(line);

        mIsDynamic = fields[0].equals("true");
    }
}
