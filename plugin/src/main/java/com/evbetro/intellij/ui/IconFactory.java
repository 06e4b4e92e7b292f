/*
 * Each icon field is built once, during class initialization, by load, which turns a short name
 * such as "branch" into the class-path resource /icons/branch.png.
 */
package com.evbetro.intellij.ui;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The plug-in's icons, loaded once from the icons folder on the class path.
 */
public class IconFactory {
    public static final Icon BranchIcon = load("branch");
    public static final Icon ChangesetIcon = load("changeset");
    public static final Icon FileAddedIcon = load("fileAdded");
    public static final Icon FileChangedIcon = load("fileChanged");
    public static final Icon FileDeletedIcon = load("fileDeleted");
    public static final Icon FileMovedIcon = load("fileMoved");
    public static final Icon FolderIcon = load("folder");
    public static final Icon LabelIcon = load("label");
    public static final Icon OkOverlay = load("okOverlay");
    public static final Icon RepositoryIcon = load("repository");
    public static final Icon WarningOverlay = load("warningOverlay");
    public static final Icon WorkspaceIcon = load("workspace");

    private static Icon load(String name) {
        // The leading slash resolves the name from the class-path root, not relative to this
        // class's package.
        return new ImageIcon(IconFactory.class.getResource("/icons/" + name + ".png"));
    }
}
