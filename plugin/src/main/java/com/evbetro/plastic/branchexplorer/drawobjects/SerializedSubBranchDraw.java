/*
 * Sub-branch draw spanning from an initial changeset to an end changeset, at an integer depth.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedSubBranchDraw extends SerializedObjectDraw {
    public String iniChangeset;
    public String endChangeset;
    public int depth;
}
