/*
 * Checked exception that carries a message; the connection and invalid-cm exceptions shown here
 * extend it.
 */
package com.evbetro.plastic.core;

public class PlasticException extends Exception
{
    public PlasticException(String message)
    {
        super(message);
    }
}
