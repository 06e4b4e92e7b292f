/*
 * Gives the plugin one shared logger named "com.evbetro.plastic" through a singleton that is
 * created when the class is initialised.
 */
package com.evbetro.plastic.core;

import java.util.logging.Logger;

public class PlasticLog
{
    public static PlasticLog getPlasticLog()
    {
        return mInstance;
    }

    public Logger GetLogger()
    {
        return mLogger;
    }

    /**
     * Logger.getLogger returns the same logger for the same name, so code that asks for this name
     * directly logs to the same place.
     */
    private final Logger mLogger = Logger.getLogger("com.evbetro.plastic");

    private static final PlasticLog mInstance = new PlasticLog();
}
