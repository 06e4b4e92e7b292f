package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;

/**
 * Removes an item from version control, and from disk unless it is kept there. It runs from the
 * parent of the path.
 */
public class RemoveCommand
{
    public RemoveCommand(String path, boolean bKeepOnDisk)
    {
        mPath = path;
        mbKeepOnDisk = bKeepOnDisk;
    }

    public PlasticCommand getCommand()
    {
        String[] parameters = mbKeepOnDisk ?
                new String[] {mPath, "--nodisk"} :
                new String[] {mPath};

        return new PlasticCommand(10, mPath, parameters);
    }

    private String mPath;
    private boolean mbKeepOnDisk;
}
