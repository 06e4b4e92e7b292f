package com.evbetro.plastic.commands;

/**
 * Names attributes for the attribute commands.
 */
public class SetAttributeCommand
{
    /**
     * For example, ("status", "rep", "localhost:8087") gives att:status@rep@localhost:8087.
     */
    public static String getAttrNameSpec(String attrName, String repName, String repServer)
    {
        return String.format("att:%s@%s@%s", attrName, repName, repServer);
    }
}
