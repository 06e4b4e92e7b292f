package com.evbetro.plastic.core;

/**
 * What the command layer needs from the VCS that hosts it.
 */
public interface IProviderInfo
{
    String getCmExePath();

    void onConnectionError(PlasticConnectionException ex);
}
