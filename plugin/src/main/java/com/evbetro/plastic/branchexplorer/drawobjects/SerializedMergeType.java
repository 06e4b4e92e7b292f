/*
 * Holds only string constants for five merge kinds and has no instance state. Plain cherry-pick
 * and interval cherry-pick each also have a subtractive variant.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedMergeType {
    public static final String MERGE = "merge";
    public static final String CHERRY_PICK = "cherry-pick";
    public static final String CHERRY_PICK_SUBTRACTIVE = "cherry-pick-subtractive";
    public static final String INTERVAL_CHERRY_PICK = "interval-cherry-pick";
    public static final String INTERVAL_CHERRY_PICK_SUBTRACTIVE = "interval-cherry-pick-subtractive";
}
