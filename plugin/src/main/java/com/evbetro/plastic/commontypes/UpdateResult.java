package com.evbetro.plastic.commontypes;

import java.io.File;
import java.util.ArrayList;

/**
 * The update output reports only the items it did not update, so the other lists stay empty.
 */
public class UpdateResult
{
    public void addNotUpdatedItem(String path)
    {
        mNotUpdatedItems.add(new File(path));
    }

    public File[] getNotUpdatedItems()
    {
        return mNotUpdatedItems.toArray(new File[0]);
    }

    public File[] getUpdatedItems()
    {
        return new File[0];
    }

    public File[] getCreatedItems()
    {
        return new File[0];
    }

    public File[] getDeletedItems()
    {
        return new File[0];
    }

    private ArrayList<File> mNotUpdatedItems = new ArrayList<File>();
}
