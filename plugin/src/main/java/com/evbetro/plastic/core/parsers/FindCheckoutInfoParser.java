/*
 * Turns each non-blank output line into a CheckoutInfo built from its path and info fields.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.CheckoutInfo;
import com.evbetro.plastic.core.PlasticException;

/*  Output format: pathdef#_#sepinfo */
public class FindCheckoutInfoParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        // The split is limited to two, so separators inside the info stay in it. A line with no
        // separator throws.
        String[] fields = getFields(line, 2);
        return new CheckoutInfo(fields[0], fields[1]);
    }
}
