// Part of the IDE stand-in: the kind of a file: text or binary, with its icon.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    boolean isBinary();

    Icon getIcon();
}
