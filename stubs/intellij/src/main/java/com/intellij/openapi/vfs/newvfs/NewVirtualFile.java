// Part of the IDE stand-in: a virtual file of the local disk, read through java.io.File.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class NewVirtualFile extends VirtualFile {
    private final File myFile;
    private boolean myDirectory;

    /** Made by LocalFileSystemBase only, one object per path. */
    public NewVirtualFile(File file) {
        myFile = file;
        myDirectory = file.isDirectory();
    }

    @Override
    public String getName() {
        return myFile.getParent() == null ? getPath() : myFile.getName();
    }

    @Override
    public String getPath() {
        return myFile.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public VirtualFile getParent() {
        File parent = myFile.getParentFile();
        return parent == null ? null : LocalFileSystem.getInstance().findFileByIoFile(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
        File[] files = myFile.listFiles();
        if (files == null)
            return new VirtualFile[0];
        Arrays.sort(files);
        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        return Arrays.stream(files).map(fileSystem::findFileByIoFile)
                .filter(f -> f != null).toArray(VirtualFile[]::new);
    }

    @Override
    public boolean isDirectory() {
        // A deleted file keeps the kind it had, as in the IDE.
        if (myFile.exists())
            myDirectory = myFile.isDirectory();
        return myDirectory;
    }

    @Override
    public boolean exists() {
        return myFile.exists();
    }

    @Override
    public boolean isInLocalFileSystem() {
        return true;
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(myFile.toPath());
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        // The file is read from the disk on each call, so nothing is cached that could be stale.
        if (postRunnable == null)
            return;
        if (asynchronous)
            ApplicationManager.getApplication().invokeLater(postRunnable);
        else
            postRunnable.run();
    }

    @Override
    public boolean isWritable() {
        // The owner's write bit, as the IDE shows it (a check of access would always pass for root).
        try {
            return Files.getPosixFilePermissions(myFile.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
        } catch (IOException e) {
            return false;
        }
    }

    public void setWritable(boolean writable) throws IOException {
        boolean done = writable ? myFile.setWritable(true) : myFile.setWritable(false, false);
        if (!done)
            throw new IOException("Cannot change the writable flag of " + getPath());
    }
}
