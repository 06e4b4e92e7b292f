package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.core.INotifier;

/**
 * Keeps the whole output of a selector command as the selector text.
 */
public class GetSelectorParser
{
    private String mSelector;

    public void parse(String output, INotifier notifier, boolean bFailOnError)
    {
        mSelector = output;
    }

    public String getSelector()
    {
        return mSelector;
    }
}
