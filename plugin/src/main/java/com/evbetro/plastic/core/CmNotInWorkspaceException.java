package com.evbetro.plastic.core;

/**
 * The path is not inside a workspace.
 */
public class CmNotInWorkspaceException extends PlasticException
{
    public CmNotInWorkspaceException(String message)
    {
        super(message);
    }
}
