// Part of the IDE stand-in: the content of a file changes.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
    public VFileContentChangeEvent(VirtualFile file, boolean isFromRefresh) {
        super(file, isFromRefresh);
    }
}
