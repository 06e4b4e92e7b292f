// Part of the IDE stand-in: the file system of the local disk.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.impl.local.LocalFileSystemBase;

import java.io.File;

public abstract class LocalFileSystem {
    private static final LocalFileSystem ourInstance = new LocalFileSystemBase();

    public static LocalFileSystem getInstance() {
        return ourInstance;
    }

    public abstract VirtualFile findFileByIoFile(File file);

    public abstract VirtualFile findFileByPath(String path);

    public abstract void refreshFiles(Iterable<? extends VirtualFile> files);
}
