package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.AnnotatedLine;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

/*  Annotate output format, one record per line of the file, in file order
        start@_@lineownerdef#_#seprevid...def#_#seprepspecdef#_#sepcontentnew@_@line

    The five revision fields between owner and content are those of InternalRevInfoParser.
*/
public class AnnotateParser extends ContentParser
{
    private String mPath;

    public AnnotateParser(String path)
    {
        mPath = path;
    }

    protected Object parseLine(String line) throws PlasticException
    {
        String[] fields = line.split(MachineReadableParser.SEPARATOR, 7);
        if (fields.length != 7)
            throw new PlasticException("Bad annotate format for " + mPath + ": " + line);

        return new AnnotatedLine(fields[6], fields[0],
            InternalRevInfoParser.createRevisionInfo(fields, 1, line));
    }
}
