/*
 * Extends the base bounds with a caption string and the caption's own position and size.
 */
package com.evbetro.plastic.branchexplorer.drawobjects;

public class SerializedCaptionedDraw extends SerializedObjectDraw {
    public String caption;
    public int captionX;
    public int captionY;
    public int captionWidth;
    public int captionHeight;
}
