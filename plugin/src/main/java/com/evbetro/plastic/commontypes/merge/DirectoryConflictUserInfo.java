/*
 * Four display texts for one directory conflict: a title, an explanation, and a description each
 * of the source and destination operations, all set once by the constructor.
 */
package com.evbetro.plastic.commontypes.merge;

/**
 * The texts that describe a directory conflict to the user.
 */
public class DirectoryConflictUserInfo
{
    public DirectoryConflictUserInfo(String conflictTitle, String conflictExplanation,
            String sourceOperation, String destinationOperation)
    {
        mConflictTitle = conflictTitle;
        mConflictExplanation = conflictExplanation;
        mSourceOperation = sourceOperation;
        mDestinationOperation = destinationOperation;
    }

    public String getConflictTitle()
    {
        return mConflictTitle;
    }

    public String getConflictExplanation()
    {
        return mConflictExplanation;
    }

    /**
     * Only a text; the operation itself is the Difference that DirectoryConflict holds beside this
     * object.
     */
    public String getSourceOperation()
    {
        return mSourceOperation;
    }

    public String getDestinationOperation()
    {
        return mDestinationOperation;
    }

    private String mConflictTitle;
    private String mConflictExplanation;
    private String mSourceOperation;
    private String mDestinationOperation;
}
