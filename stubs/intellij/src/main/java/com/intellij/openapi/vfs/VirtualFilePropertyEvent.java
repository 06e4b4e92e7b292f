// Part of the IDE stand-in: a property (name, writable flag) of a virtual file changed.
package com.intellij.openapi.vfs;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
    public VirtualFilePropertyEvent(VirtualFile file) {
        super(file);
    }
}
