// Part of the IDE stand-in: visits a virtual file and, while it says so, the files below it.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor {
    public boolean visitFile(VirtualFile file) {
        return true;
    }
}
