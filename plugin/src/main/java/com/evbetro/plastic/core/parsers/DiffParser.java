package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.DiffInfo;
import com.evbetro.plastic.core.PlasticException;

/*  Output format, eleven fields separated by single spaces
        typestatus revid parentrevid baserevid repository path srcpath fsprotection
        srcfsprotection owner date
*/
public class DiffParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        String[] fields = line.trim().split(" ");
        if (fields.length != 11)
            throw new PlasticException("Bad diff format: " + line);
        return new DiffInfo(fields);
    }
}
