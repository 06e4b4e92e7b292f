/*
 * Reads merge command output one line at a time and routes each line by its first field (the tag)
 * to a handler that fills the contributor fields, the status code or one of the result lists.
 * getMergeResult reads these fields at the moment it is called, so it belongs after the last line
 * has been parsed. Nothing in this class clears the fields, so state builds up for the life of the
 * instance. A line whose tag is not recognised goes to processError and leaves mReturnValue at -1.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.merge.ContributorInfo;
import com.evbetro.plastic.commontypes.merge.DeleteDeleteWarning;
import com.evbetro.plastic.commontypes.merge.DiffMoved;
import com.evbetro.plastic.commontypes.merge.Difference;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.commontypes.merge.DirectoryConflictUserInfo;
import com.evbetro.plastic.commontypes.merge.FileConflict;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.evbetro.plastic.commontypes.merge.PathInConflictWarning;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.util.ArrayList;

public class MergeParser extends MachineReadableParser {
    /**
     * The second field of a STATUS line is turned into an mStatus code by processStatus; any other
     * value gives 0.
     */
    private static final String STATUS_PREFIX = "STATUS";
    private static final String STATUS_NO_MERGES =
        "NO_MERGES_DETECTED";
    private static final String STATUS_ALREADY_CONNECTED =
        "ALREADY_CONNECTED";
    private static final String STATUS_ALREADY_SUBTRACTED =
        "ALREADY_SUBTRACTED";
    private static final String STATUS_NOT_CONNECTED =
        "NOT_CONNECTED";
    private static final String STATUS_INVALID_INTERVAL =
        "INVALID_INTERVAL";

    /**
     * On a CONTRIBUTOR line the second field picks the role (SRC, DST or BASE), and the remaining
     * three fields build the ContributorInfo.
     */
    private static final String CONTRIBUTORS_PREFIX = "CONTRIBUTOR";
    private static final String CONTRIBUTORS_SOURCE = "SRC";
    private static final String CONTRIBUTORS_DESTINATION = "DST";
    private static final String CONTRIBUTORS_ANCESTOR = "BASE";

    private static final String DIR_CONFLICT = "DIR_CONFLICT";

    /**
     * processConflictType maps these tokens to codes 10 to 20, in the order they are declared
     * here.
     */
    private static final String ADD_MOVE_CONFLICT = "ADD_MV";
    private static final String CHANGE_DELETE_CONFLICT = "CHG_RM";
    private static final String CYCLE_MOVE_CONFLICT = "CYCLE";
    private static final String DELETE_CHANGE_CONFLICT = "RM_CHG";
    private static final String DELETE_MOVE_CONFLICT = "RM_MV";
    private static final String DIVERGENT_MOVE_CONFLICT = "DIV_MV";
    private static final String EVIL_TWIN_CONFLICT = "EVIL";
    private static final String LOADED_TWICE_CONFLICT = "TWICE";
    private static final String MOVE_ADD_CONFLICT = "MV_ADD";
    private static final String MOVE_DELETE_CONFLICT = "MV_RM";
    private static final String MOVE_EVIL_TWIN_CONFLICT = "MV_EVIL";

    /**
     * processDifferenceType maps these tokens to codes 2 to 6; CHG gets 5, which
     * processOperationToApply never stores.
     */
    private static final String DIFF_ADDED = "ADD";
    private static final String DIFF_DELETED = "RM";
    private static final String DIFF_MOVED = "MV";
    private static final String DIFF_CHANGED = "CHG";
    private static final String DIFF_FSPROTECTION = "FSPROT";

    private static final String FILE_CONFLICT = "FILE_CONFLICT";
    private static final String FILE_MODIFIED_ON_SOURCE = "FILE_SRC";

    private static final String TO_APPLY = "APPLY";

    private static final String DELETE_DELETE_WARNING = "RM_RM_WARN";
    private static final String PATH_IN_CONFLICT_WARNING = "PATH_CONFLICT_WARN";
    private static final String DISCARDED_OPERATION_WARNING = "DIS_OP_WARN";

    /**
     * Stays 0 unless a STATUS line sets another code; a later STATUS line replaces an earlier one.
     */
    private int mStatus = 0;

    /**
     * These hold the last SRC and DST lines seen, and stay null if no such line arrives.
     */
    private ContributorInfo mSrc;
    private ContributorInfo mDst;

    /**
     * Each BASE line appends here, so one merge can report several ancestors.
     */
    private ArrayList mAncestors = new ArrayList();

    private ArrayList mDirConflicts = new ArrayList();
    private ArrayList mFileConflicts = new ArrayList();

    private ArrayList mFilesModifiedOnSource = new ArrayList();
    private ArrayList mAddsToApply = new ArrayList();
    private ArrayList mDeletesToApply = new ArrayList();
    private ArrayList mMovesToApply = new ArrayList();

    private ArrayList mDeleteDeleteWarnings = new ArrayList();
    private ArrayList mPathInConflictWarnings = new ArrayList();
    private ArrayList mDiscardedWarnings = new ArrayList();
    private ArrayList mFSProtectionsToApply = new ArrayList();

    /**
     * Builds a new MergeResult on every call from whatever has been parsed so far.
     */
    public com.evbetro.plastic.commontypes.merge.MergeResult
        getMergeResult()
    {
        return new MergeResult(
            mSrc,
            mDst,
            mAncestors,
            mStatus,
            mDirConflicts,
            mFileConflicts,
            mFilesModifiedOnSource,
            mAddsToApply,
            mMovesToApply,
            mDeletesToApply,
            mDeleteDeleteWarnings,
            mPathInConflictWarnings,
            mDiscardedWarnings,
            mFSProtectionsToApply);
    }

    /**
     * Each known tag sets mReturnValue to 0 only after its handler returns. If a handler throws,
     * mReturnValue keeps its earlier value.
     */
    protected void doParseFields(
        String[] fields,
        String line,
        INotifier notifier) throws PlasticException
    {
        // Calling equals on the constant means a null fields[0] does not throw here.
        if (STATUS_PREFIX.equals(fields[0])) {
            processStatus(fields);
            mReturnValue = 0;
            return;
        }

        if (CONTRIBUTORS_PREFIX.equals(fields[0])) {
            processContributor(fields, line);
            mReturnValue = 0;
            return;
        }

        if (DIR_CONFLICT.equals(fields[0])) {
            processDirConflict(fields, line);
            mReturnValue = 0;
            return;
        }

        if (FILE_CONFLICT.equals(fields[0])) {
            processFileConflict(fields, line);
            mReturnValue = 0;
            return;
        }

        if (FILE_MODIFIED_ON_SOURCE.equals(fields[0])) {
            processFileModifiedOnSource(fields, line);
            mReturnValue = 0;
            return;
        }

        if (TO_APPLY.equals(fields[0])) {
            processOperationToApply(fields, line);
            mReturnValue = 0;
            return;
        }

        if (DELETE_DELETE_WARNING.equals(fields[0])) {
            processDeleteDeleteWarning(fields, line);
            mReturnValue = 0;
            return;
        }

        if (PATH_IN_CONFLICT_WARNING.equals(fields[0])) {
            processPathInConflictWarning(fields, line);
            mReturnValue = 0;
            return;
        }

        if (DISCARDED_OPERATION_WARNING.equals(fields[0])) {
            processDiscardedWarning(fields, line);
            mReturnValue = 0;
            return;
        }

        // Reached only when no tag above matched.
        processError(line);
        mReturnValue = -1;
    }

    private void processDeleteDeleteWarning(
            String[] fields, String line) throws PlasticException
    {
        // A valid line is the tag plus exactly two values; any other count throws and nothing is
        // added.
        if (fields.length != 3)
            throw new PlasticException(
                    "Bad delete delete warning format: " + line);

        mDeleteDeleteWarnings.add(
                new com.evbetro.plastic.commontypes.merge.
                        DeleteDeleteWarning(
                                fields[1],
                                fields[2]));
    }

    private void processPathInConflictWarning(
            String[] fields, String line) throws PlasticException
    {
        if (fields.length != 3)
            throw new PlasticException(
                    "Bad path in conflict warning format: " + line);

        mPathInConflictWarnings.add(
                new com.evbetro.plastic.commontypes.merge.
                        PathInConflictWarning(
                                fields[1],
                                fields[2]));
    }

    /**
     * The difference entry starts right after the tag, at field 1.
     */
    private void processDiscardedWarning(
            String[] fields, String line) throws PlasticException
    {
        // DIS_OP_WARN: [DIFF_ENTRY]
        Difference diff = processDifference(1, fields, line);

        mDiscardedWarnings.add(diff);
    }

    /**
     * Sorts the difference by the code from processDifferenceType; CHG (5) and any other unlisted
     * code are parsed and then dropped.
     */
    private void processOperationToApply(
            String[] fields, String line) throws PlasticException
    {
        // APPLY: [DIFF_ENTRY]
        Difference diff = processDifference(1, fields, line);

        // Types as returned by processDifferenceType
        switch (diff.getType())
        {
            // For example, "APPLY ADD /a" gives type 2 and ends up in mAddsToApply.
            case 2:
                mAddsToApply.add(diff);
                break;

            case 3:
                mDeletesToApply.add(diff);
                break;

            case 4:
                mMovesToApply.add(diff);
                break;

            case 6:
                mFSProtectionsToApply.add(diff);
                break;

            default:
                break;
        }
    }

    /**
     * A FILE_SRC line has one string field fewer than FILE_CONFLICT, so it passes null and 0 where
     * FILE_CONFLICT passes fields[4] and 1.
     */
    private void processFileModifiedOnSource(
            String[] fields, String line) throws PlasticException
    {
        if (fields.length != 5)
            throw new PlasticException(
                    "Bad file conflict format: " + line);

        FileConflict conflict = new FileConflict(
                fields[1],
                fields[2],
                fields[3],
                null,
                0,
                fields[4]);

        mFilesModifiedOnSource.add(conflict);
    }

    /**
     * Needs exactly six fields: the tag, five values, and no more.
     */
    private void processFileConflict(
        String[] fields, String line) throws PlasticException
    {
        if (fields.length != 6)
            throw new PlasticException(
                    "Bad file conflict format: " + line);

        FileConflict conflict = new FileConflict(
                fields[1],
                fields[2],
                fields[3],
                fields[4],
                1,
                fields[5]);

        mFileConflicts.add(conflict);
    }

    /**
     * Field layout is 0 tag, 1 conflict type, 2–5 user info, 6 item id, 7 directory flag, then the
     * source difference from 8.
     */
    private void processDirConflict(
        String[] fields, String line) throws PlasticException
    {
        // DIR_CONFLICT: [CONFLICT_TYPE] [USER_INFO]
        //     [ITEM_ID] [IS_DIRECTORY]
        //     [DIFF_SRC_ENTRY] [DIFF_DST_ENTRY]
        int type = processConflictType(fields[1], line);
        DirectoryConflictUserInfo userInfo =
            processConflictUserInfo(2, fields, line);
        String itemId = fields[6];
        // new Boolean(String) is true only for "true" in any letter case; any other text, such as
        // "1", gives false.
        Boolean isDirectory = new Boolean(fields[7]);

        Difference src = processDifference(8, fields, line);
        // A moved source entry takes one more field than the others
        Difference dst = processDifference((src.getType() ==
                            4) ? 11 : 10, fields, line);

        DirectoryConflict conflict = new DirectoryConflict(
            type,
            userInfo,
            src,
            dst,
            itemId,
            isDirectory);

        mDirConflicts.add(conflict);
    }

    /**
     * Reads four consecutive fields starting at the given index.
     */
    private DirectoryConflictUserInfo
        processConflictUserInfo(
            int firstUserInfoFieldIndex,
            String[] fields, String line) throws PlasticException
    {
        // With start index 2, the line needs at least 6 fields so that fields 2 to 5 exist.
        if (fields.length < firstUserInfoFieldIndex + 4)
            throw new PlasticException(
                "Bad userInfo format: " + line);

        return new DirectoryConflictUserInfo(
            fields[firstUserInfoFieldIndex],
            fields[firstUserInfoFieldIndex + 1],
            fields[firstUserInfoFieldIndex + 2],
            fields[firstUserInfoFieldIndex + 3]);
    }

    /**
     * Reads a type token and then one path, or two paths (source and destination) when the type is
     * MV, which returns a DiffMoved. Callers use the type of the result to find where the next
     * entry starts.
     */
    private Difference processDifference(
        int firstDiffFieldIndex, String[] fields, String line)
            throws PlasticException
    {
        int type = processDifferenceType(fields[firstDiffFieldIndex], line);
        if (type == 4) {
            // An MV entry takes three fields: the type token, the source and the destination.
            if (fields.length < firstDiffFieldIndex + 3)
                throw new PlasticException(
                    "Bad difference format: " + line);

            String src = fields[firstDiffFieldIndex + 1];
            String dst = fields[firstDiffFieldIndex + 2];

            return new DiffMoved(type, src, dst);
        }

        // Every type other than MV takes two fields: the type token and one path.
        if (fields.length < firstDiffFieldIndex + 2)
            throw new PlasticException(
                "Bad difference format: " + line);

        String path = fields[firstDiffFieldIndex + 1];
        return new Difference(type, path);
    }

    /**
     * An unknown token throws, so one bad difference rejects the whole line.
     */
    private int processDifferenceType(String type, String line)
        throws PlasticException
    {
        if (DIFF_ADDED.equals(type))
            return 2;
        if (DIFF_DELETED.equals(type))
            return 3;
        if (DIFF_MOVED.equals(type))
            return 4;
        if (DIFF_CHANGED.equals(type))
            return 5;
        if (DIFF_FSPROTECTION.equals(type))
            return 6;

        throw new PlasticException(
            "Bad difference format: " + line);
    }

    /**
     * Same pattern as processDifferenceType: a token not listed here throws, naming the whole
     * line.
     */
    private int processConflictType(String type, String line)
        throws PlasticException
    {
        if (ADD_MOVE_CONFLICT.equals(type))
            return 10;
        if (CHANGE_DELETE_CONFLICT.equals(type))
            return 11;
        if (CYCLE_MOVE_CONFLICT.equals(type))
            return 12;
        if (DELETE_CHANGE_CONFLICT.equals(type))
            return 13;
        if (DELETE_MOVE_CONFLICT.equals(type))
            return 14;
        if (DIVERGENT_MOVE_CONFLICT.equals(type))
            return 15;
        if (EVIL_TWIN_CONFLICT.equals(type))
            return 16;
        if (LOADED_TWICE_CONFLICT.equals(type))
            return 17;
        if (MOVE_ADD_CONFLICT.equals(type))
            return 18;
        if (MOVE_DELETE_CONFLICT.equals(type))
            return 19;
        if (MOVE_EVIL_TWIN_CONFLICT.equals(type))
            return 20;

        throw new PlasticException(
            "Bad directory conflict format: " + line);
    }

    /**
     * Needs exactly five fields: the tag, the role, and three values for ContributorInfo.
     */
    private void processContributor(
        String[] fields, String line) throws PlasticException
    {
        if (fields.length != 5)
            throw new PlasticException(
                "Bad contributor format: " + line);

        ContributorInfo contributor =
            new ContributorInfo(fields[2], fields[3], fields[4]);

        // A second SRC or DST line replaces the earlier contributor.
        if (CONTRIBUTORS_SOURCE.equals(fields[1])) {
            mSrc = contributor;
            return;
        }

        if (CONTRIBUTORS_DESTINATION.equals(fields[1])) {
            mDst = contributor;
            return;
        }

        if (CONTRIBUTORS_ANCESTOR.equals(fields[1])) {
            mAncestors.add(contributor);
            return;
        }

        // An unknown role throws; the ContributorInfo built above is thrown away.
        throw new PlasticException(
            "Bad contributor format: " + line);
    }

    /**
     * Checks the known tokens in turn; the first match sets mStatus and returns.
     */
    private void processStatus(String[] fields)
    {
        if (STATUS_NO_MERGES.equals(fields[1])) {
            mStatus = 1;
            return;
        }

        if (STATUS_ALREADY_CONNECTED.equals(fields[1])) {
            mStatus = 3;
            return;
        }

        if (STATUS_ALREADY_SUBTRACTED.equals(fields[1])) {
            mStatus = 4;
            return;
        }

        if (STATUS_NOT_CONNECTED.equals(fields[1])) {
            mStatus = 5;
            return;
        }

        if (STATUS_INVALID_INTERVAL.equals(fields[1])) {
            mStatus = 6;
            return;
        }

        // An unknown status resets mStatus to 0, even if an earlier line set another code.
        mStatus = 0;
    }
}
