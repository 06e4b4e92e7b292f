package com.evbetro.plastic.commontypes;

/**
 * One difference, with the fields of the diff format in their order: type and status, revision
 * id, parent revision id, base revision id, repository, path, source path, file system
 * protection, source file system protection, owner and date.
 */
public class DiffInfo
{
    public DiffInfo(String[] fields)
    {
        mFields = fields;
    }

    private String[] mFields;
}
