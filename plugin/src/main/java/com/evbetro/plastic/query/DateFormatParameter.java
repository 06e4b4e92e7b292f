/*
 * Gives cm the --dateformat option with one fixed pattern and parses dates written in that
 * pattern, so what cm prints and what is read back share DATE_FORMAT.
 */
package com.evbetro.plastic.query;

import com.evbetro.plastic.core.PlasticException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date format asked of cm, e.g. 2024-01-02T03:04:05, and the reading of such dates.
 */
public class DateFormatParameter
{
    private static final String DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss";

    public static String getDateFormatParameter()
    {
        return "--dateformat=" + DATE_FORMAT;
    }

    public static Date parseDate(String date) throws PlasticException
    {
        try
        {
            // A new formatter on each call, as SimpleDateFormat is not thread-safe; the pattern
            // has no zone, so the default time zone applies.
            return new SimpleDateFormat(DATE_FORMAT).parse(date.trim());
        }
        catch (ParseException ex)
        {
            throw new PlasticException("Bad date format: " + date);
        }
    }
}
