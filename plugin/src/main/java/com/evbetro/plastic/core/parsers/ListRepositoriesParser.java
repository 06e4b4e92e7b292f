/*
 * Turns each output line into a RepositoryInfo built from the name, server and owner fields.
 */
package com.evbetro.plastic.core.parsers;

import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.core.PlasticException;

/*  Output format: namedef#_#sepserverdef#_#sepownerdef#_#sepid */
public class ListRepositoriesParser extends ContentParser
{
    protected Object parseLine(String line) throws PlasticException
    {
        String[] fields = getFields(line, 4);
        // The fourth field, the id, is split off but not passed on.
        return new RepositoryInfo(fields[0], fields[1], fields[2]);
    }
}
