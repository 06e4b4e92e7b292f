/*
 * Holds the outcome of one merge as lists grouped by what happens to each item, plus the
 * contributors and a status. The constructor keeps each list reference as given and the getters
 * return those same objects, so changes made through either side show in both. The has methods and
 * getTotalFileConflicts only read list sizes.
 */
package com.evbetro.plastic.commontypes.merge;

import java.util.ArrayList;

/**
 * What a merge would do: the contributors, the status of the merge, the conflicts and the
 * operations to apply, and the warnings.
 */
public class MergeResult
{
    /**
     * The five lists that getTotalFileConflicts and the has methods read must be non-null, or
     * those calls throw NullPointerException; an empty list means nothing of that kind.
     */
    public MergeResult(ContributorInfo src, ContributorInfo dst, ArrayList ancestors, int status,
            ArrayList directoryConflicts, ArrayList fileConflicts, ArrayList filesModifiedOnSource,
            ArrayList addsToApply, ArrayList movesToApply, ArrayList deletesToApply,
            ArrayList deleteDeleteWarnings, ArrayList pathInConflictWarnings,
            ArrayList discardedWarnings, ArrayList fsProtectionsToApply)
    {
        mSrc = src;
        mDst = dst;
        mAncestors = ancestors;
        mStatus = status;
        mDirectoryConflicts = directoryConflicts;
        mFileConflicts = fileConflicts;
        mFilesModifiedOnSource = filesModifiedOnSource;
        mAddsToApply = addsToApply;
        mMovesToApply = movesToApply;
        mDeletesToApply = deletesToApply;
        mDeleteDeleteWarnings = deleteDeleteWarnings;
        mPathInConflictWarnings = pathInConflictWarnings;
        mDiscardedWarnings = discardedWarnings;
        mFSProtectionsToApply = fsProtectionsToApply;
    }

    public ArrayList getDirectoryConflicts()
    {
        return mDirectoryConflicts;
    }

    public ArrayList getFileConflicts()
    {
        return mFileConflicts;
    }

    public ArrayList getFilesModifedOnSource()
    {
        return mFilesModifiedOnSource;
    }

    public ArrayList getAddsToApply()
    {
        return mAddsToApply;
    }

    public ArrayList getMovesToApply()
    {
        return mMovesToApply;
    }

    public ArrayList getDeletesToApply()
    {
        return mDeletesToApply;
    }

    /**
     * All the files the merge will touch, with or without a conflict.
     */
    public int getTotalFileConflicts()
    {
        // Sums five list sizes: e.g. 2 file conflicts, 3 modified on source, 1 add, 0 moves and 4
        // deletes give 10. Directory conflicts, warnings and protection changes are not counted.
        return mFileConflicts.size() + mFilesModifiedOnSource.size() + mAddsToApply.size()
            + mMovesToApply.size() + mDeletesToApply.size();
    }

    /**
     * Each has method is true once its list holds one entry or more, and false for an empty list.
     */
    public boolean hasModifiedOnSourceConflicts()
    {
        return mFilesModifiedOnSource.size() > 0;
    }

    public boolean hasModifiedOnSourceAndDestinationConflicts()
    {
        return mFileConflicts.size() > 0;
    }

    public boolean hasAddedConflicts()
    {
        return mAddsToApply.size() > 0;
    }

    public boolean hasDeletedConflicts()
    {
        return mDeletesToApply.size() > 0;
    }

    public boolean hasMovedConflicts()
    {
        return mMovesToApply.size() > 0;
    }

    private ContributorInfo mSrc;
    private ContributorInfo mDst;
    private ArrayList mAncestors;
    private int mStatus;
    private ArrayList mDirectoryConflicts;
    private ArrayList mFileConflicts;
    private ArrayList mFilesModifiedOnSource;
    private ArrayList mAddsToApply;
    private ArrayList mMovesToApply;
    private ArrayList mDeletesToApply;
    private ArrayList mDeleteDeleteWarnings;
    private ArrayList mPathInConflictWarnings;
    private ArrayList mDiscardedWarnings;
    private ArrayList mFSProtectionsToApply;
}
