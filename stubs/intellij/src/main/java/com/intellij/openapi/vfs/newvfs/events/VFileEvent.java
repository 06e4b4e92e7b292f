// Part of the IDE stand-in: a change of the virtual file system, as told to an AsyncFileListener.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
    private final VirtualFile myFile;
    private final boolean myFromRefresh;

    protected VFileEvent(VirtualFile file, boolean isFromRefresh) {
        myFile = file;
        myFromRefresh = isFromRefresh;
    }

    public VirtualFile getFile() {
        return myFile;
    }

    /** True when the change was found on the disk, false when it was made inside the IDE. */
    public boolean isFromRefresh() {
        return myFromRefresh;
    }
}
