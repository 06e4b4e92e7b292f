// Part of the IDE stand-in: message boxes, shown through JOptionPane.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Messages {
    public static final int OK = 0;
    public static final int CANCEL = 2;

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    public static Icon getInformationIcon() {
        return UIManager.getIcon("OptionPane.informationIcon");
    }

    /**
     * The project is ignored and the box gets no owner component, whereas IntelliJ shows this
     * dialog over the project's frame.
     */
    public static void showErrorDialog(Project project, String message, String title) {
        showErrorDialog((Component) null, message, title);
    }

    public static void showErrorDialog(Component component, String message, String title) {
        JOptionPane.showMessageDialog(component, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorDialog(String message, String title) {
        showErrorDialog((Component) null, message, title);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        showInfoMessage(message, title);
    }

    public static void showInfoMessage(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarningDialog(Project project, String message, String title) {
        showWarningDialog(message, title);
    }

    public static void showWarningDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, icon);
    }

    public static int showOkCancelDialog(Project project, String message, String title,
                                         String okText, String cancelText, Icon icon) {
        int choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, new Object[]{okText, cancelText}, okText);
        return choice == 0 ? OK : CANCEL;
    }
}
