package com.evbetro.plastic.core;

/**
 * The given path is not a cm client executable.
 */
public class PlasticInvalidCmException extends PlasticException
{
    public PlasticInvalidCmException(String message)
    {
        super(message);
    }
}
