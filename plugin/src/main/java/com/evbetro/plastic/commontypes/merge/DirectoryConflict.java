package com.evbetro.plastic.commontypes.merge;

/**
 * Conflict types: 10 add/move, 11 change/delete, 12 cycle move, 13 delete/change, 14 delete/move,
 * 15 divergent move, 16 evil twin, 17 loaded twice, 18 move/add, 19 move/delete, 20 moved evil
 * twin.
 */
public class DirectoryConflict
{
    public DirectoryConflict(int conflictType, DirectoryConflictUserInfo userInfo,
            Difference sourceOperation, Difference destinationOperation, String itemId,
            Boolean isDirectory)
    {
        mConflictType = conflictType;
        mUserInfo = userInfo;
        mSourceOperation = sourceOperation;
        mDestinationOperation = destinationOperation;
        mItemId = itemId;
        mIsDirectory = isDirectory;
    }

    public int getConflictType()
    {
        return mConflictType;
    }

    public DirectoryConflictUserInfo getConflictUserInfo()
    {
        return mUserInfo;
    }

    public Difference getSourceOperation()
    {
        return mSourceOperation;
    }

    public Difference getDestinationOperation()
    {
        return mDestinationOperation;
    }

    /**
     * Only conflicts between two items that want the same name can be solved by renaming one.
     */
    public boolean allowsRenameAction()
    {
        return mConflictType == 10 || mConflictType == 16 || mConflictType == 18
            || mConflictType == 20;
    }

    private int mConflictType;
    private DirectoryConflictUserInfo mUserInfo;
    private Difference mSourceOperation;
    private Difference mDestinationOperation;
    private String mItemId;
    private Boolean mIsDirectory;
}
