// Part of the IDE stand-in: a file or folder is deleted.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileDeleteEvent extends VFileEvent {
    public VFileDeleteEvent(VirtualFile file, boolean isFromRefresh) {
        super(file, isFromRefresh);
    }
}
