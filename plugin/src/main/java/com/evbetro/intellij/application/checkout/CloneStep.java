/*
 * Abstract base for a step that offers a Swing component, a typed context and a loadData hook; the
 * listener from createVisibilityListener calls loadData each time its component is shown.
 */
package com.evbetro.intellij.application.checkout;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

abstract public class CloneStep<T> {
    public abstract JComponent getComponent();

    public abstract void loadData();

    public abstract T getContext();

    protected ComponentAdapter createVisibilityListener() {
        return new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                loadData();
            }
        };
    }
}
