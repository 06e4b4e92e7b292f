package com.evbetro.plastic.branchexplorer.drawobjects;

/**
 * Base serialized draw data: a guid string and an integer bounding rectangle.
 */
public class SerializedObjectDraw {
    public String guid;
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;
}
