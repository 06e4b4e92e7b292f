// Part of the IDE stand-in: a virtual file moved to another folder.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
    public VirtualFileMoveEvent(VirtualFile file) {
        super(file);
    }
}
