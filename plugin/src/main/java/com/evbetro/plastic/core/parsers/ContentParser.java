package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.PlasticException;

import java.util.ArrayList;

/**
 * Reads the whole output of a command after it has run: setContent gives the output lines, parse
 * returns one object per non-blank line (or per "start@_@line...new@_@line" record), by default
 * the line trimmed.
 */
public class ContentParser
{
    private static final String START_OF_LINE = "start@_@line";
    private static final String END_OF_LINE = "new@_@line";

    private ArrayList mContent = new ArrayList();

    public void setContent(ArrayList content)
    {
        mContent = content;
    }

    public ArrayList parse() throws PlasticException
    {
        ArrayList result = new ArrayList();
        for (Object content : mContent)
        {
            String line = (String) content;
            if (line.startsWith(START_OF_LINE))
                line = line.substring(START_OF_LINE.length());
            if (line.endsWith(END_OF_LINE))
                line = line.substring(0, line.length() - END_OF_LINE.length());

            if (line.trim().equals(""))
                continue;

            result.add(parseLine(line));
        }
        return result;
    }

    protected Object parseLine(String line) throws PlasticException
    {
        return line.trim();
    }

    /**
     * Splits a line on the field separator; the last field keeps any further separators.
     */
    protected static String[] getFields(String line, int count) throws PlasticException
    {
        String[] fields = line.split(MachineReadableParser.SEPARATOR, count);
        if (fields.length != count)
            throw new PlasticException("Bad output format: " + line);
        return fields;
    }
}
