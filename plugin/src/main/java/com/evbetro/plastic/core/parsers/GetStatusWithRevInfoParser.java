/*
 * Reads the status lines of a cm status command. Each line becomes an InternalStatus stored in a
 * map keyed by its absolute path. The status of the last line read is also kept on its own field.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.InternalStatus;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*  Status output format, one line per item
        statusdef#_#sepabsolutepath
*/
public class GetStatusWithRevInfoParser extends MachineReadableParser
{
    private InternalStatus mInternalStatus;
    /**
     * Keyed by File; if a path appears twice, the later status replaces the earlier one.
     */
    private HashMap mItemsStatuses = new HashMap();

    /**
     * The status of the last item read, or null before any line.
     */
    public InternalStatus getInternalStatus()
    {
        return mInternalStatus;
    }

    public Map getItemsStatuses()
    {
        return mItemsStatuses;
    }

    /**
     * This method never sets mItem and never calls notifySuccess. Status lines therefore send no
     * success notices, and a rejected line reaches the notifier with a null file.
     */
    protected void doParseFields(String[] fields, String line, INotifier notifier)
        throws PlasticException
    {
        // A path that contains the separator gives more than two fields and is rejected.
        if (fields.length != 2)
            throw new PlasticException("Bad status format: " + line);

        // parseInt trims the field; a non-numeric status throws PlasticException before the map is
        // touched.
        mInternalStatus = new InternalStatus(parseInt(fields[0], line));
        mItemsStatuses.put(new File(fields[1]), mInternalStatus);
    }
}
