/*
 * Builds a ChangesetInfo from each changeset record, once ContentParser has stripped the start and
 * new markers.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.ChangesetInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.DateFormatParameter;

/*  Output format, one record per changeset (the comments may span lines)
        start@_@linenamedef#_#seprepositorydef#_#sepownerdef#_#sepdatedef#_#sepcommentsnew@_@line
*/
public class LogParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        // The split is limited to five, so separators inside the comments stay in them.
        String[] fields = getFields(line, 5);
        // A date that does not match yyyy-MM-ddTHH:mm:ss throws PlasticException, and the parse
        // stops there.
        return new ChangesetInfo(fields[0], fields[1], fields[2],
            DateFormatParameter.parseDate(fields[3]), fields[4]);
    }
}
