// Part of the IDE stand-in: the IDE log, written through java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/**
 * Wraps a java.util.logging logger per category; debug logs at FINE, which default settings hide.
 */
public final class Logger {
    private final java.util.logging.Logger myLogger;

    private Logger(String category) {
        myLogger = java.util.logging.Logger.getLogger(category);
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public void debug(String message) {
        myLogger.fine(message);
    }

    public void info(String message) {
        myLogger.info(message);
    }

    public void warn(String message) {
        myLogger.warning(message);
    }

    public void warn(String message, Throwable t) {
        myLogger.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        myLogger.severe(message);
    }

    public void error(String message, String... details) {
        myLogger.severe(message + String.join("\n", details));
    }

    public void error(Throwable t) {
        myLogger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }
}
