/*
 * Serialized link from a source to a destination, with a merge type string, a pending flag and
 * interval changeset bounds.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedLinkDraw extends SerializedObjectDraw {
    public String mergeType;
    public boolean isPending;
    public String source;
    public String destination;
    public String intervalInitialCset;
    public String intervalFinalCset;
}
