package com.evbetro.plastic.core;

import java.io.File;

/**
 * Receives the progress of a command, item by item.
 */
public interface INotifier
{
    void StartWork(File path);

    void Success(File path, int returnValue);

    void Error(File path, PlasticException ex);
}
