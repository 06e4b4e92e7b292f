// Part of the IDE stand-in: a virtual file copied (the stand-in sends no copy events).
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
    public VirtualFileCopyEvent(VirtualFile file) {
        super(file);
    }
}
