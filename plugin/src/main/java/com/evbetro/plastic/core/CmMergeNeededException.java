package com.evbetro.plastic.core;

/**
 * The operation needs a merge first.
 */
public class CmMergeNeededException extends PlasticException
{
    public CmMergeNeededException(String message)
    {
        super(message);
    }
}
