// Part of the IDE stand-in: a modal Swing dialog with a center panel, an error line and OK/Cancel buttons.
package com.intellij.openapi.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private final JDialog myDialog;
    private final Action myOKAction = new CloseAction("OK", OK_EXIT_CODE);
    private final Action myCancelAction = new CloseAction("Cancel", CANCEL_EXIT_CODE);
    private final JLabel myErrorLabel = new JLabel();
    private int myExitCode = CANCEL_EXIT_CODE;

    /**
     * Ignores the project and canBeParent and creates a dialog with no owner, unlike the IDE,
     * which parents the dialog to the project's frame.
     */
    protected DialogWrapper(Project project, boolean canBeParent) {
        this((Window) null);
    }

    protected DialogWrapper(Component parent, boolean canBeParent) {
        this(parent == null ? null : SwingUtilities.getWindowAncestor(parent));
    }

    private DialogWrapper(Window owner) {
        myDialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        myDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    protected void init() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) {
            JButton button = new JButton(action);
            buttons.add(button);
            if (action == myOKAction)
                myDialog.getRootPane().setDefaultButton(button);
        }
        myErrorLabel.setForeground(Color.RED);
        JPanel south = new JPanel(new BorderLayout());
        south.add(myErrorLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);

        Container pane = myDialog.getContentPane();
        pane.setLayout(new BorderLayout());
        JComponent center = createCenterPanel();
        if (center != null)
            pane.add(center, BorderLayout.CENTER);
        pane.add(south, BorderLayout.SOUTH);
    }

    protected abstract JComponent createCenterPanel();

    protected Action[] createActions() {
        return new Action[]{myOKAction, myCancelAction};
    }

    protected void doOKAction() {
        if (myOKAction.isEnabled())
            close(OK_EXIT_CODE);
    }

    public void show() {
        if (!SwingUtilities.isEventDispatchThread()) { // as in the IDE, a dialog opens on the event thread
            ApplicationManager.getApplication().invokeAndWait(this::show);
            return;
        }
        myExitCode = CANCEL_EXIT_CODE;
        if (!myDialog.isDisplayable())
            myDialog.pack();
        myDialog.setLocationRelativeTo(myDialog.getOwner());
        myDialog.setVisible(true);
    }

    public void close(int exitCode) {
        myExitCode = exitCode;
        myDialog.dispose();
    }

    public int getExitCode() {
        return myExitCode;
    }

    public boolean isOK() {
        return myExitCode == OK_EXIT_CODE;
    }

    public void setTitle(String title) {
        myDialog.setTitle(title);
    }

    public Container getContentPane() {
        return myDialog.getContentPane();
    }

    public void pack() {
        myDialog.pack();
    }

    public Action getOKAction() {
        return myOKAction;
    }

    public void setOKActionEnabled(boolean enabled) {
        myOKAction.setEnabled(enabled);
    }

    public void setCancelButtonText(String text) {
        myCancelAction.putValue(Action.NAME, text);
    }

    public void setErrorText(String text) {
        myErrorLabel.setText(text);
    }

    private final class CloseAction extends AbstractAction {
        private final int myCode;

        CloseAction(String name, int code) {
            super(name);
            myCode = code;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (myCode == OK_EXIT_CODE)
                doOKAction();
            else
                close(myCode);
        }
    }
}
