/*
 * Serialized changeset with head, workspace and checkout flags, plus parent, relevant parent and
 * branch as strings.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedChangesetDraw extends SerializedCaptionedDraw {
    public boolean isHead;
    public boolean isWorkspaceChangeset;
    public boolean isCheckoutChangeset;
    public String parent;
    public String relevantParent;
    public String branch;
}
