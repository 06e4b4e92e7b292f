package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;

/**
 * Moves or renames an item. It runs from the parent of the old path; MoveParser reads the
 * result line "<src> <dst> code".
 */
public class MoveCommand
{
    public MoveCommand(String oldPath, String newPath)
    {
        mOldPath = oldPath;
        mNewPath = newPath;
    }

    public PlasticCommand getCommand()
    {
        return new PlasticCommand(
                6,
                mOldPath,
                new String[] {mOldPath, mNewPath});
    }

    private String mOldPath;
    private String mNewPath;
}
