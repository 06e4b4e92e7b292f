/*
 * Collects the changes of a cm changes command. MachineReadableParser.parse splits each line on
 * the separator and passes it to doParseFields. That method reads the decimal type mask and picks
 * a moved or a plain change from it. The change is then appended to a list that callers read once
 * the output has been parsed.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.change.ChangeInfo;
import com.evbetro.plastic.commontypes.change.ChangeTypes;
import com.evbetro.plastic.commontypes.change.MovedChangeInfo;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.util.ArrayList;
import java.util.List;

/*  Changes output format
        typesdef#_#seppath
        typesdef#_#sepsrcpathdef#_#sepdstpath     (types with moved 4 or locally moved 512)

    types is the decimal bit mask of ChangeTypes.
*/
public class ChangesParser extends MachineReadableParser
{
    /**
     * Filled in output order; getChanges hands out this same list, not a copy.
     */
    private ArrayList mChanges = new ArrayList();

    public List getChanges()
    {
        return mChanges;
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier)
        throws PlasticException
    {
        int types = parseInt(fields[0], line);
        // The mask 4 | 512 (516) selects the moved layout. For "4def#_#sepa.txtdef#_#sepb.txt" the
        // line has three fields; for "1def#_#sepa.txt" it has two.
        boolean isMoved = ChangeTypes.containsAnyOfTypes(types, 4 | 512);

        // The split keeps empty trailing fields, so a path that contains the separator adds a
        // field and the line is rejected.
        if (fields.length != (isMoved ? 3 : 2))
            throw new PlasticException("Bad changes format: " + line);

        mChanges.add(isMoved
            ? new MovedChangeInfo(types, fields[1], fields[2])
            : new ChangeInfo(types, fields[1]));
    }
}
