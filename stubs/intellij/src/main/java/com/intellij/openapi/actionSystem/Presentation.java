// Part of the IDE stand-in: how an action shows in its menu: enabled and visible.
package com.intellij.openapi.actionSystem;

public final class Presentation {
    private boolean myEnabled = true;
    private boolean myVisible = true;

    public boolean isEnabled() {
        return myEnabled;
    }

    public void setEnabled(boolean enabled) {
        myEnabled = enabled;
    }

    public boolean isVisible() {
        return myVisible;
    }

    public void setVisible(boolean visible) {
        myVisible = visible;
    }
}
