/*
 * Captioned draw object that only adds an integer column index.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedColumnDraw extends SerializedCaptionedDraw {
    public int index;
}
