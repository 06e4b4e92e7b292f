package com.evbetro.plastic.core;

/**
 * The cm client could not reach its server.
 */
public class PlasticConnectionException extends PlasticException
{
    public PlasticConnectionException(String message)
    {
        super(message);
    }
}
