// Part of the IDE stand-in: an icon drawn with a left indent.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class IndentedIcon implements Icon {
    private final Icon myBaseIcon;
    private final int myIndent;

    public IndentedIcon(Icon baseIcon, int indent) {
        myBaseIcon = baseIcon;
        myIndent = indent;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (myBaseIcon != null)
            myBaseIcon.paintIcon(c, g, x + myIndent, y);
    }

    @Override
    public int getIconWidth() {
        return myIndent + (myBaseIcon == null ? 0 : myBaseIcon.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return myBaseIcon == null ? 0 : myBaseIcon.getIconHeight();
    }
}
