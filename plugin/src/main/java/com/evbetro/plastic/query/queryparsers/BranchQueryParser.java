/*
 * Builds a BranchInfo from each branch line of a branch query.
 */
package com.evbetro.plastic.query.queryparsers;

import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.parsers.ContentParser;
import com.evbetro.plastic.query.DateFormatParameter;

/*  Output format: one branch per line, the fields of BranchInfo.queryFieldList
        namedef#_#seprepositorydef#_#sepownerdef#_#sepdatedef#_#sepcomment
*/
public class BranchQueryParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        // The split is limited to five, so separators inside the comment stay in it. A line with
        // fewer fields throws.
        String[] fields = getFields(line, 5);
        // The date must match the yyyy-MM-ddTHH:mm:ss pattern; otherwise PlasticException is
        // thrown.
        return new BranchInfo(fields[0], fields[1], fields[2],
            DateFormatParameter.parseDate(fields[3]), fields[4]);
    }
}
