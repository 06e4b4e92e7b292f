// Part of the IDE stand-in: a file or folder is created; its virtual file exists once the change is applied.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
    private final String myPath;

    public VFileCreateEvent(VirtualFile parent, String childName, boolean isFromRefresh) {
        super(null, isFromRefresh);
        myPath = parent.getPath() + "/" + childName;
    }

    @Override
    public VirtualFile getFile() {
        return LocalFileSystem.getInstance().findFileByPath(myPath);
    }
}
