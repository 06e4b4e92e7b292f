// Part of the IDE stand-in: a file or folder of the virtual file system, with user data attached.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.Key;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class VirtualFile {
    public static final String PROP_NAME = "name";
    public static final String PROP_WRITABLE = "writable";

    private final Map<Key<?>, Object> myUserData = new ConcurrentHashMap<>();

    public abstract String getName();

    public abstract String getPath();

    public abstract VirtualFile getParent();

    public abstract VirtualFile[] getChildren();

    public abstract boolean isDirectory();

    public abstract boolean exists();

    public abstract boolean isInLocalFileSystem();

    public abstract byte[] contentsToByteArray() throws IOException;

    public abstract boolean isWritable();

    public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) myUserData.get(key);
    }

    public <T> void putUserData(Key<T> key, T value) {
        if (value == null)
            myUserData.remove(key);
        else
            myUserData.put(key, value);
    }
}
