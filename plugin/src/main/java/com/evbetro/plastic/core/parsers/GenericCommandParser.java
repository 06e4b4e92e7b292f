package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.io.File;

/*  Generic command output format
        <item> returncode
        [ErrorMessage] returncode

    The return code of an item line is passed on with the item; a negative or non-numeric code
    is an error. An error line with code 0 is ignored.
*/
public class GenericCommandParser implements IOutputParser
{
    protected int mReturnValue = 0;
    protected String mItem;

    /**
     * With bFailOnError a failure is thrown. Otherwise it goes to the notifier, or is dropped if
     * there is none.
     */
    public void parse(String line, INotifier notifier, boolean bFailOnError) throws PlasticException
    {
        mItem = null;
        try
        {
            doParse(line, notifier);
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

    protected void doParse(String line, INotifier notifier) throws PlasticException
    {
        if (line.startsWith("["))
        {
            processError(line);
            return;
        }

        // "<a b.txt> 0" and "a b.txt 0" both give the item "a b.txt" and the code 0.
        int codeIndex = line.lastIndexOf(' ');
        mItem = codeIndex < 0 ? line : line.substring(0, codeIndex).trim();
        if (mItem.startsWith("<") && mItem.endsWith(">"))
            mItem = mItem.substring(1, mItem.length() - 1);

        mReturnValue = codeIndex < 0 ? -1 : getReturnValueFromString(line.substring(codeIndex + 1).trim());
        if (mReturnValue < 0)
            throw new PlasticException(line);

        notifySuccess(notifier);
    }

    /**
     * Reads "[message] code": code 0 returns normally, any other code throws the message.
     */
    protected void processError(String line) throws PlasticException
    {
        int endOfMessage = line.indexOf("]");
        if (endOfMessage < 0)
        {
            mReturnValue = -1;
            throw new PlasticException(line);
        }

        mReturnValue = getReturnValueFromString(line.substring(endOfMessage + 1).trim());
        if (mReturnValue == 0)
            return;

        mReturnValue = -1;
        throw new PlasticException(line.substring(1, endOfMessage));
    }

    protected void notifySuccess(INotifier notifier)
    {
        if (notifier != null && mItem != null)
            notifier.Success(new File(mItem), mReturnValue);
    }

    protected int getReturnValueFromString(String result)
    {
        try
        {
            return Integer.parseInt(result);
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }
}
