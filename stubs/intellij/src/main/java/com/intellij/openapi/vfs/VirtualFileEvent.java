// Part of the IDE stand-in: a change of a virtual file, as told to a VirtualFileListener.
package com.intellij.openapi.vfs;

public class VirtualFileEvent {
    private final VirtualFile myFile;

    public VirtualFileEvent(VirtualFile file) {
        myFile = file;
    }

    public VirtualFile getFile() {
        return myFile;
    }
}
