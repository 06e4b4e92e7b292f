package com.evbetro.intellij.plastic;

import com.intellij.openapi.vcs.VcsException;

/**
 * VcsException subtype that FStat.enableCache throws when the Plastic connection fails; it is
 * kept distinct from other failures.
 */
public class CancelOperationException extends VcsException
{
    public CancelOperationException(String message)
    {
        super(message);
    }
}
