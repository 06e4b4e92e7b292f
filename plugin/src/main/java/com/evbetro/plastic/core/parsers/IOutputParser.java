package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

/**
 * Reads the output of a command one line at a time, as the shell delivers it.
 */
public interface IOutputParser
{
    void parse(String line, INotifier notifier, boolean bFailOnError) throws PlasticException;

    int getReturnValue();
}
