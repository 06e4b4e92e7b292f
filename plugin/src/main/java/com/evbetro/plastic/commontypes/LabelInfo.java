/*
 * A label as a repository object; its full name is the spec built with the prefix "lb:", e.g.
 * "lb:v1@default".
 */
package com.evbetro.plastic.commontypes;

import java.util.Date;

public class LabelInfo extends RepositoryObject
{
    public LabelInfo(String name, String repositoryServer, String owner, Date date, String comments)
    {
        super("lb:", name, repositoryServer, owner, date, comments);
    }

    public String getFullLabelName()
    {
        return getObjectSpec();
    }
}
