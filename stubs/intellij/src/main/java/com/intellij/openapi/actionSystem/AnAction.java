// Part of the IDE stand-in: an action of a menu or toolbar.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
