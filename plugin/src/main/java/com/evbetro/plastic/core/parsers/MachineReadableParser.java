package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.io.File;

/*  Machine readable output format
        FIELD0def#_#sepFIELD1def#_#sep...
        ERRORdef#_#sepmessage

    One record per line. By default each line reports one item, whose path is the first field.
*/
public class MachineReadableParser implements IOutputParser
{
    public static final String SEPARATOR = "def#_#sep";
    private static final String ERROR_TAG = "ERROR";

    protected int mReturnValue = 0;
    protected String mItem;

    /**
     * An error line, or a line the subclass rejects, is thrown with bFailOnError. Otherwise it goes
     * to the notifier, or is dropped if there is none.
     */
    public void parse(String line, INotifier notifier, boolean bFailOnError) throws PlasticException
    {
        mItem = null;
        try
        {
            String[] fields = line.split(SEPARATOR, -1);

            if (fields[0].equals(ERROR_TAG))
                processError(line);
            else
                doParseFields(fields, line, notifier);
        }
        catch (PlasticException ex)
        {
            if (bFailOnError)
                throw ex;
            if (notifier != null)
                notifier.Error(mItem == null ? null : new File(mItem), ex);
        }
    }

    public int getReturnValue()
    {
        return mReturnValue;
    }

    protected void doParseFields(String[] fields, String line, INotifier notifier) throws PlasticException
    {
        mItem = fields[0];
        mReturnValue = 0;
        notifySuccess(notifier);
    }

    /**
     * Throws the message of an "ERROR" line, or the whole line if it is not one.
     */
    protected void processError(String line) throws PlasticException
    {
        mReturnValue = -1;
        String errorPrefix = ERROR_TAG + SEPARATOR;
        throw new PlasticException(
            line.startsWith(errorPrefix) ? line.substring(errorPrefix.length()) : line);
    }

    protected void notifySuccess(INotifier notifier)
    {
        if (notifier != null && mItem != null)
            notifier.Success(new File(mItem), mReturnValue);
    }

    protected int parseInt(String field, String line) throws PlasticException
    {
        try
        {
            return Integer.parseInt(field.trim());
        }
        catch (NumberFormatException ex)
        {
            throw new PlasticException("Bad number format: " + line);
        }
    }
}
