/*
 * Status-bar panel showing a fixed title, the current branch and a label name side by side, the
 * last two each with its icon. The three labels sit in one GridBagLayout row inside an inner
 * panel, and a single GridBagConstraints object is reused with every field set again for each
 * column. The no-argument constructor shows "-" for both values until setBranch or setMarker is
 * called.
 */
package com.evbetro.intellij.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PlasticStatusBar extends JPanel {
    private JLabel mBranchLabel;
    private JLabel mMarkerLabel;

    private static final String DEFAULT_TITLE = "Plastic SCM:";

    public PlasticStatusBar() {
        this("-", "-");
    }

    public PlasticStatusBar(String branch, String label) {
        JLabel mainLabel = new JLabel(DEFAULT_TITLE);

        mBranchLabel = new JLabel(branch);
        mBranchLabel.setIcon(IconFactory.BranchIcon);

        mMarkerLabel = new JLabel(label);
        mMarkerLabel.setIcon(IconFactory.LabelIcon);

        JPanel backPanel = new JPanel();
        backPanel.setLayout(new GridBagLayout());

        GridBagConstraints con = new GridBagConstraints();
        Insets insets;

        // Layout of the StatusBar:

        // first column: Plastic SCM: label
        insets = new Insets(0, 1, 0, 0);
        con.gridx = 0;
        con.gridy = 0;
        con.gridwidth = 1;
        con.gridheight = 1;
        con.weighty = 1;
        // A weightx of 0 on all three columns keeps each at its natural width; the insets add 1, 3
        // and 10 pixels on the left.
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        con.anchor = GridBagConstraints.LINE_START;
        con.insets = insets;
        backPanel.add(mainLabel, con);

        // second column: branch name
        insets = new Insets(0, 3, 0, 0);
        con.gridx = 1;
        con.gridy = 0;
        con.gridwidth = 1;
        con.gridheight = 1;
        con.weighty = 1;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        con.anchor = GridBagConstraints.CENTER;
        con.insets = insets;
        backPanel.add(mBranchLabel, con);

        // third column: label name
        insets = new Insets(0, 10, 0, 0);
        con.gridx = 2;
        con.gridy = 0;
        con.gridwidth = 1;
        con.gridheight = 1;
        con.weighty = 1;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        con.anchor = GridBagConstraints.CENTER;
        con.insets = insets;
        backPanel.add(mMarkerLabel, con);

        // The inner panel goes into this panel's default FlowLayout, so the row keeps its
        // preferred width.
        add(backPanel);
    }

    public void setBranch(String text) {
        // update setBranch so that we update it in the main thread
        // Callable from any thread. The label is updated later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mBranchLabel.setText(text);
            }
        });
    }

    public void setMarker(String text) {
        // Sets the text directly on the calling thread, unlike setBranch.
        mMarkerLabel.setText(text);
    }
}
