package com.evbetro.intellij.actions;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import javax.swing.Icon;

/**
 * Shows messages on the event thread, whatever thread the caller runs on.
 */
public class MessageManager {

    /**
     * On the event thread the action runs at once. From any other thread it is queued there and
     * the caller does not wait for it.
     */
    public static void runShowAction(Runnable action) {
        Application application = ApplicationManager.getApplication();
        if (application.isDispatchThread()) {
            action.run();
            return;
        }
        application.invokeLater(action);
    }

    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        runShowAction(() -> Messages.showMessageDialog(project, message, title, icon));
    }
}
