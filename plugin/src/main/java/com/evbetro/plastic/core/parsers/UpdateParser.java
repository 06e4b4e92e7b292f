/*
 * Parses update output: item lines "<X:path>" are recorded in an UpdateResult under their letter
 * and reported to the notifier. A line starting with '[' carries an error message and a return
 * code. A nonzero code throws CmMergeNeededException for code 2 and PlasticException for any
 * other. reset replaces the result so the next run starts empty.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.core.CmMergeNeededException;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/*  Update command output format
        <M:path>
        <U:path>
        <C:path>
        <D:path>
        [ErrorMessage] returncode

    Lines between < and > report the items: M not updated (changed on disk), U updated, C created, D deleted.
*/
public class UpdateParser extends GenericCommandParser
{
    /**
     * Builds up items across lines until reset replaces it.
     */
    private UpdateResult mUpdateResult = new UpdateResult();

    private final static String MODIFIED    = "M:";
    private final static String UPDATED     = "U:";
    private final static String CREATED     = "C:";
    private final static String DELETED     = "D:";
    /**
     * The return code that signals a merge is needed.
     */
    private final static int UPDATE_MERGE_NEEDED_EXCEPTION = 2;

    protected void doParse(String line, INotifier notifier) throws PlasticException
    {
        // The status line is checked first, since it does not have the "<...>" shape.
        if(line.startsWith("["))
        {
            processError(line);
            return;
        }

        if(!line.startsWith("<"))
        {
            mReturnValue = -1;
            throw new PlasticException(line);
        }

        // An item line must be wrapped in both '<' and '>'.
        if(!line.endsWith(">"))
        {
            mReturnValue = -1;
            throw new PlasticException(line);
        }

        // Strips the brackets: "<U:src/a.txt>" becomes "U:src/a.txt".
        String cleanLine = line.substring(1, line.length()-1);

        String itemPath = getItemPath(cleanLine);
        // An unknown prefix throws, and mReturnValue keeps its earlier value.
        if(itemPath == null)
            throw new PlasticException( cleanLine );

        // The first character is the M, U, C or D letter that getItemPath just matched.
        mUpdateResult.addItem(cleanLine.charAt(0), itemPath);

        mItem = itemPath;
        notifySuccess(notifier);
    }

    /**
     * For "[Merge needed] 2", the code is 2 and the message is "Merge needed", so
     * CmMergeNeededException is thrown. For "[] 0", the code is 0 and nothing is thrown.
     */
    protected void processError(String line) throws PlasticException
    {
        int firstDelimiter = line.indexOf("[");
        int secondDelimiter = line.indexOf("]");

        if(firstDelimiter == -1 || secondDelimiter == -1)
        {
            mReturnValue = -1;
            throw new PlasticException(line);
        }

        String returnCode = line.substring(
            secondDelimiter + 1,
            line.length());

        returnCode = returnCode.replace('\n', ' ').trim();

        mReturnValue = getReturnValueFromString(returnCode);

        if(mReturnValue != 0)
        {
            String message = "";

            // Empty brackets leave the message as "".
            if(secondDelimiter > firstDelimiter + 1)
                message = line.substring(
                            firstDelimiter + 1,
                            secondDelimiter);

            if(mReturnValue == UPDATE_MERGE_NEEDED_EXCEPTION)
            {
                throw new CmMergeNeededException(message);
            }

            // Every nonzero code except 2 becomes -1 before throwing; code 2 keeps its value.
            mReturnValue = -1;
            throw new PlasticException(message);
        }
    }

    public void reset()
    {
        mUpdateResult = new UpdateResult();
    }

    public UpdateResult getUpdateResult()
    {
        return mUpdateResult;
    }

    /**
     * Each prefix is a letter and a colon; the path is whatever follows them.
     */
    private String getItemPath(String cleanLine)
    {
        if(cleanLine.startsWith(MODIFIED))
            return cleanLine.substring(MODIFIED.length());

        if(cleanLine.startsWith(UPDATED))
            return cleanLine.substring(UPDATED.length());

        if(cleanLine.startsWith(CREATED))
            return cleanLine.substring(CREATED.length());

        if(cleanLine.startsWith(DELETED))
            return cleanLine.substring(DELETED.length());

        return null;
    }
}
