// Part of the IDE stand-in: the IDE's common icons.
package com.intellij.util;

import javax.swing.Icon;
import javax.swing.UIManager;

public interface PlatformIcons {
    Icon FOLDER_ICON = UIManager.getIcon("FileView.directoryIcon");
}
