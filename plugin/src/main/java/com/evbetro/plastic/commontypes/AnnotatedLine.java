package com.evbetro.plastic.commontypes;

/**
 * One line of an annotated file, with the owner and the revision that last changed it.
 */
public class AnnotatedLine
{
    public AnnotatedLine(String line, String owner, InternalRevisionInfo revisionInfo)
    {
        mLine = line;
        mOwner = owner;
        mRevisionInfo = revisionInfo;
    }

    public String getLine()
    {
        return mLine;
    }

    public String getOwner()
    {
        return mOwner;
    }

    public InternalRevisionInfo getRevisionInfo()
    {
        return mRevisionInfo;
    }

    private String mLine;
    private String mOwner;
    private InternalRevisionInfo mRevisionInfo;
}
