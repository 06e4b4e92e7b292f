/*
 * Captioned draw object naming one changeset and the labels attached to it.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedLabelDraw extends SerializedCaptionedDraw {
    public String changeset;
    public String[] labels;
}
