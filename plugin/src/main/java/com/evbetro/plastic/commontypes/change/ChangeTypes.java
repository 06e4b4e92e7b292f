package com.evbetro.plastic.commontypes.change;

/**
 * Change types are bit masks: 1 added, 2 deleted, 4 moved, 8 checked out, 16 copied, 32 replaced,
 * 64 changed, 128 private, 256 locally deleted, 512 locally moved, 1024 ignored, 8192 unknown.
 */
public class ChangeTypes
{
    public static boolean containsAnyOfTypes(int types, int searchedTypes)
    {
        return (types & searchedTypes) != 0;
    }
}
