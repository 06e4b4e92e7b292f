// Part of the IDE stand-in: the local file system, keeping one virtual file object per path.
package com.intellij.openapi.vfs.impl.local;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystemBase extends LocalFileSystem {
    private final Map<File, NewVirtualFile> myFiles = new ConcurrentHashMap<>();

    @Override
    public VirtualFile findFileByIoFile(File file) {
        File key = file.getAbsoluteFile().toPath().normalize().toFile();
        return key.exists() ? myFiles.computeIfAbsent(key, NewVirtualFile::new) : null;
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        return findFileByIoFile(new File(path));
    }

    @Override
    public void refreshFiles(Iterable<? extends VirtualFile> files) {
        // The virtual files read the disk on each call, so there is nothing to reload.
    }
}
