/*
 * Builds InternalRevisionInfo objects. It does this for its own lines and, through
 * createRevisionInfo, for AnnotateParser, which passes its split fields with the revision starting
 * at offset 1.
 */
package com.evbetro.plastic.query.queryparsers;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.parsers.ContentParser;
import com.evbetro.plastic.query.DateFormatParameter;

/*  Output format, one revision per line (or per start@_@line...new@_@line record)
        reviddef#_#sepparentreviddef#_#sepdatedef#_#seprevisionspecdef#_#seprepositoryspec

    date as 2024-01-02T03:04:05
*/
public class InternalRevInfoParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        // A standalone revision line starts at field 0 and must split into exactly five fields.
        return createRevisionInfo(getFields(line, 5), 0, line);
    }

    /**
     * Builds the revision from the five fields that start at firstField.
     */
    public static InternalRevisionInfo createRevisionInfo(String[] fields, int firstField, String line)
        throws PlasticException
    {
        // The caller must supply at least firstField + 5 fields. getFields(line, 5) and
        // AnnotateParser's check for seven fields ensure this.
        try
        {
            // With firstField 1 the fields used are these: revid at 1, parent revid at 2, date at
            // 3, revision spec at 4 and repository spec at 5. The ids are trimmed and read as
            // long.
            return new InternalRevisionInfo(
                Long.parseLong(fields[firstField].trim()),
                Long.parseLong(fields[firstField + 1].trim()),
                DateFormatParameter.parseDate(fields[firstField + 2]),
                fields[firstField + 3],
                fields[firstField + 4]);
        }
        catch (NumberFormatException ex)
        {
            // Only the id parsing lands here. A bad date has already thrown its own
            // PlasticException from parseDate.
            throw new PlasticException("Bad revision format: " + line);
        }
    }
}
