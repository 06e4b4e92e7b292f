/*
 * Tests a change-type mask for the added bit 1: 9 passes, 8 fails.
 */
package com.evbetro.plastic.commontypes.change;

public class ChangeCategory
{
    public static boolean isInAddedCategory(int types)
    {
        return ChangeTypes.containsAnyOfTypes(types, 1);
    }
}
