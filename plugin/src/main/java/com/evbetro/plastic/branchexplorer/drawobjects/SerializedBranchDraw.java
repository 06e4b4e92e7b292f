/*
 * Serialized branch shape with workspace and empty flags, a head changeset and its sub-branches.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedBranchDraw extends SerializedCaptionedDraw {
    public boolean isWorkspaceBranch;
    public boolean isEmpty;
    public String headChangeset;
    public SerializedSubBranchDraw[] subBranches;
}
