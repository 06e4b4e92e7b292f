package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.CmMergeNeededException;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/* CheckIn output format
 *
 * Each processed item is reported in a line starting with its operation:
 *  AD, CO, CP, RP, DE, DO_MERGE, DO_COPIED, DO_DELETED: the item is the first field
 *  MV, MV+CO, DO_MOVED: the item is the second field
 *  STAGE: ignored
 *  MERGE_NEEDED: the checkin needs a merge first
 *
 * The resulting changeset of the checkin is:
 *  CHANGESET: <result_changeset>
 *  where the spec of the root repository is the one followed by " (mount:'/')"
 */
public class CheckInParser extends MachineReadableParser {

    private static final String MERGE_NEEDED_EXCEPTION = "MERGE_NEEDED";

    private static final String STAGE_PREFIX = "STAGE";
    private static final String MOVED_PLUS_CHANGED= "MV+CO";
    private static final String CHANGESET_PREFIX = "CHANGESET";
    private static final String ROOT_MOUNT_STRING = " (mount:'/')";

    public String getResultChangeset() {
        return mResultChangeset;
    }

    public boolean isEmptyCheckin() { return mResultChangeset == null; }

    /**
     * Takes the part of the result spec after its last comma and returns the text between "cs:"
     * and "@", e.g. "a,cs:42@b" gives "42". It returns "" when there is no result yet or either
     * marker is missing.
     */
    public String getRootRepoResultCsetNum() {
        if(mResultChangeset == null || mResultChangeset.equals(""))
            return "";

        String lastCreatedCsetLine = "";

        int lastCommaIndex = mResultChangeset.lastIndexOf(',');
        if (lastCommaIndex == -1)
            lastCreatedCsetLine = mResultChangeset;
        else
            lastCreatedCsetLine =  mResultChangeset.substring(lastCommaIndex+1);


        int csIndex = lastCreatedCsetLine.indexOf("cs:");
        int atIndex = lastCreatedCsetLine.indexOf("@");
        if (csIndex == -1 ||atIndex == -1)
            return "";

        return lastCreatedCsetLine.substring(csIndex + "cs:".length(), atIndex);

    }

    private String mResultChangeset;

    protected void doParseFields(String[] fields, String line,INotifier notifier) throws PlasticException
    {

        // STAGE lines count as success but reach no notifier.
        if( fields[0].equals(STAGE_PREFIX))
        {
            // Staged items are not reported to the notifier
            mReturnValue = 0;
            return;
        }

        if(fields[0].equals(MERGE_NEEDED_EXCEPTION))
        {
            // Stops parsing at once. The second field becomes the exception message.
            throw new CmMergeNeededException(fields[1]);
        }


        if( fields[0].equals("AD") ||
            fields[0].equals("CO") ||
            fields[0].equals("CP") ||   //File copied
            fields[0].equals("RP") ||   //File replaced
            fields[0].equals("DE") ||   //File Deleted
            fields[0].equals("DO_MERGE") ||
            fields[0].equals("DO_COPIED") ||
            fields[0].equals("DO_DELETED") )
        {
            mItem = fields[1];
            mReturnValue = 0;
            notifySuccess(notifier);
            return;
        }

        if( fields[0].equals("MV") ||
            fields[0].equals(MOVED_PLUS_CHANGED) ||
            fields[0].equals("DO_MOVED"))
            {
                // Moves report the item in the second field (index 2); index 1 is not used.
                mItem = fields[2];
                mReturnValue = 0;
                notifySuccess(notifier);
                return;
            }


        if( fields[0].equals(CHANGESET_PREFIX) )
        {
            // Only the line marked with the root mount counts. A CHANGESET value without that
            // marker yields null and fails below with -1.
            mResultChangeset = parseCsetSpec(fields[1]);
            if(isInvalidResultChangeset(mResultChangeset)){
                mReturnValue = -1;
                throw new PlasticException("Checkin result changeset spec was empty.");
            }
            mReturnValue = 0;
            return;
        }
    }

    /**
     * Returns the text before " (mount:'/')" on the first line of the trimmed field that has it,
     * or null if no line does.
     */
    private String parseCsetSpec(String field) {
        String[] resultLines = field.trim().split("\n");

        for(int i=0; i < resultLines.length; i++)
        {
            int mountPointIdx = resultLines[i].indexOf(ROOT_MOUNT_STRING);
            if(mountPointIdx >= 0)
                return resultLines[i].substring(0, mountPointIdx);
        }

        return null;
    }

    private boolean isInvalidResultChangeset(String resultChangeset) {
        return resultChangeset == null || resultChangeset.equals("");
    }
}
