package com.evbetro.plastic.commontypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The items an update reported, by the kind letter of their output line: M (not updated, changed
 * on disk), U (updated), C (created) and D (deleted).
 */
public class UpdateResult
{
    public void addItem(char kind, String path)
    {
        mItems.computeIfAbsent(kind, k -> new ArrayList<File>()).add(new File(path));
    }

    public File[] getNotUpdatedItems()
    {
        return getItems('M');
    }

    public File[] getUpdatedItems()
    {
        return getItems('U');
    }

    public File[] getCreatedItems()
    {
        return getItems('C');
    }

    public File[] getDeletedItems()
    {
        return getItems('D');
    }

    private File[] getItems(char kind)
    {
        return mItems.getOrDefault(kind, new ArrayList<File>()).toArray(new File[0]);
    }

    private HashMap<Character, ArrayList<File>> mItems = new HashMap<Character, ArrayList<File>>();
}
