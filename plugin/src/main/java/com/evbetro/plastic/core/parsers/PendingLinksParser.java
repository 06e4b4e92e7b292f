/*
 * Turns each line with exactly seven fields into a PendingMergeLink appended to a list, which
 * getPendingMergeLinks returns as is.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.PendingMergeLink;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.util.ArrayList;
import java.util.List;

public class PendingLinksParser extends MachineReadableParser {
    private ArrayList mPendingMergeLinks = new ArrayList();

    protected void doParseFields(
        String[] fields,
        String line,
        INotifier notifier) throws PlasticException
    {
        // Any field count other than seven throws, and nothing is added.
        if (fields.length != 7)
            throw new PlasticException(
                "Bad workspace working info format: " + line);

        mPendingMergeLinks.add(new PendingMergeLink(
            fields[0],
            fields[1],
            fields[2],
            fields[3],
            fields[4],
            fields[5],
            fields[6]));
    }

    /**
     * Returns the internal list itself, so callers see links added by later parses.
     */
    public List getPendingMergeLinks()
    {
        return mPendingMergeLinks;
    }
}
