package com.evbetro.intellij.ui;

import com.intellij.openapi.project.Project;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser for a single file.
 */
public class FileBrowser {
    /**
     * Returns the chosen file, or null when the chooser is cancelled. The description becomes the
     * tooltip of the approve button.
     */
    public static File FileChooserDescriptor(Project project, String title, String description) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setApproveButtonToolTipText(description);

        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return null;

        return chooser.getSelectedFile();
    }
}
