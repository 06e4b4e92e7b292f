/*
 * A changeset, built through RepositoryObject with the cs: prefix, just as BranchInfo uses br:.
 */
package com.evbetro.plastic.commontypes;

import java.util.Date;

public class ChangesetInfo extends RepositoryObject
{
    public ChangesetInfo(String name, String repositoryServer, String owner, Date date, String comments)
    {
        super("cs:", name, repositoryServer, owner, date, comments);
    }
}
