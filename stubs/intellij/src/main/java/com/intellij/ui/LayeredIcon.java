// Part of the IDE stand-in: an icon made of icons drawn one over the other.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class LayeredIcon implements Icon {
    private final Icon[] myLayers;

    public LayeredIcon(int layerCount) {
        myLayers = new Icon[layerCount];
    }

    public void setIcon(Icon icon, int layer) {
        myLayers[layer] = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // All layers are drawn at the same origin; the IDE's LayeredIcon can also shift each
        // layer.
        for (Icon icon : myLayers) {
            if (icon != null)
                icon.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        int width = 0;
        for (Icon icon : myLayers)
            width = icon == null ? width : Math.max(width, icon.getIconWidth());
        return width;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : myLayers)
            height = icon == null ? height : Math.max(height, icon.getIconHeight());
        return height;
    }
}
