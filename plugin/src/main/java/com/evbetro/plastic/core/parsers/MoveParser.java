/*
 * Parses one line of move output shaped "<source> <destination> code" and stores the two paths and
 * the integer return code. On success it reports the source file to the notifier. On a malformed
 * line it sets the return value to -1 and, depending on bFailOnError, either rethrows or passes
 * the exception to notifier.Error. reset does nothing, so each parse overwrites the previous
 * values.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.io.File;

/*  Move command output format
    <source> <destination> returncode
*/

public class MoveParser implements IOutputParser
{
    /**
     * Stays 0 until a parse runs; every format failure sets it to -1.
     */
    private int         mReturnValue = 0;

    private String mSource;
    private String mDestination;


    public void parse(String line, INotifier notifier, boolean bFailOnError) throws PlasticException
    {
        try
        {
            // <source> <destination> returncode
            if(!line.startsWith("<"))
            {
                mSource = null;
                mDestination = null;
                mReturnValue = -1;
                throw new PlasticException(line);
            }
            // Searching from index 1 skips the opening '<'. For "<a> <b> 0", firstGt is 2, so the
            // source is "a"; secondLt is 4 and secondGt is 6, so the destination is "b" and the
            // code is "0".
            int firstGt = line.indexOf(">", 1);
            if(firstGt < 0)
            {
                mSource = null;
                mDestination = null;
                mReturnValue = -1;
                throw new PlasticException(line);
            }

            mSource = line.substring(1, firstGt);

            // mSource was already set above and is not cleared on the failures below, so it can
            // survive a failed parse.
            int secondLt = line.indexOf("<", firstGt+1);
            if(secondLt < 0)
            {
                mDestination = null;
                mReturnValue = -1;
                throw new PlasticException(line);
            }

            int secondGt = line.indexOf(">", secondLt+1);
            if(secondGt < 0)
            {
                mDestination = null;
                mReturnValue = -1;
                throw new PlasticException(line);
            }

            mDestination = line.substring(secondLt+1, secondGt);

            // Takes everything after the second '>', turns newlines into spaces and trims the
            // result.
            String returnCode = line.substring(secondGt+1, line.length());
            returnCode = returnCode.replace('\n', ' ').trim();


            // Only a code of one character or none passes; "10" or "-1" is rejected and its text
            // becomes the message.
            if(returnCode.length() > 1)
            {
                mReturnValue = -1;
                throw new PlasticException(returnCode);
            }

            // An empty or non-numeric code makes parseInt fail, which gives -1.
            mReturnValue = getReturnValueFromString(returnCode);

            if(notifier == null){
                return;
            }

            notifier.Success(getItem(), getReturnValue());
        }
        catch(PlasticException ex)
        {
            // If bFailOnError is false and there is no notifier, the failure is visible only
            // through getReturnValue.
            if(bFailOnError){
                throw ex;
            }
            if(notifier == null){
                return;
            }
            notifier.Error(null, ex);
        }
    }

    public int getReturnValue()
    {
        return mReturnValue;
    }

    /**
     * Returns null when the source is missing or empty, including after a failed parse.
     */
    public File getItem()
    {
        if(mSource != null && !mSource.equals(""))
        {
            return new File(mSource);
        }
        return null;
    }

    /**
     * Ignores the argument; the notifier comes only through parse.
     */
    public void setNotifier(INotifier notifier){}

    public String getSource()
    {
        return mSource;
    }

    public String getDestination()
    {
        return mDestination;
    }

    private int getReturnValueFromString(String result)
    {
        try
        {
            return Integer.parseInt(result);
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    /**
     * Does nothing; fields keep the last parse's values until the next parse overwrites them.
     */
    public void reset()
    {
    }
}
