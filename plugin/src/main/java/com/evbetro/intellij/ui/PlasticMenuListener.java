/*
 * Declares one callback that takes a popup menu and a target object and returns a boolean.
 */
package com.evbetro.intellij.ui;

import javax.swing.JPopupMenu;

public interface PlasticMenuListener {
    boolean menuAboutToShow(JPopupMenu popupMenu, Object target);
}
