package com.evbetro.plastic.commontypes;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BranchInfo extends RepositoryObject
{
    /**
     * The fields a branch query asks for, in the order the branch parser reads them.
     */
    public static final List<String> queryFieldList =
        Arrays.asList("name", "repository", "owner", "date", "comment");

    public BranchInfo(String name, String repositoryServer, String owner, Date date, String comments)
    {
        super("br:", name, repositoryServer, owner, date, comments);
    }
}
