// Part of the IDE stand-in: a text field with a browse button beside it.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
    private final JTextField myTextField = new JTextField();
    private final JButton myBrowseButton = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout());
        add(myTextField, BorderLayout.CENTER);
        add(myBrowseButton, BorderLayout.EAST);
    }

    public void addActionListener(ActionListener listener) {
        myBrowseButton.addActionListener(listener);
    }

    public String getText() {
        return myTextField.getText();
    }

    public void setText(String text) {
        myTextField.setText(text);
    }

    public void setEditable(boolean editable) {
        myTextField.setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        myTextField.setEnabled(enabled);
        myBrowseButton.setEnabled(enabled);
    }
}
