// Part of the IDE stand-in: a file or folder moves to another folder.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileMoveEvent extends VFileEvent {
    private final String myOldPath;
    private final String myNewPath;

    public VFileMoveEvent(VirtualFile file, VirtualFile newParent) {
        super(file, false);
        myOldPath = file.getPath();
        myNewPath = newParent.getPath() + "/" + file.getName();
    }

    public String getOldPath() {
        return myOldPath;
    }

    public String getNewPath() {
        return myNewPath;
    }
}
