// Part of the IDE stand-in: a settings page.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
