// Part of the IDE stand-in: bytes stored with a virtual file under an id (kept in memory).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileAttribute {
    private static final Map<String, byte[]> ourValues = new ConcurrentHashMap<>();

    private final String myId;

    public FileAttribute(String id, int version, boolean fixedSize) {
        myId = id + "#" + version;
    }

    public byte[] readAttributeBytes(VirtualFile file) throws IOException {
        return ourValues.get(myId + ":" + file.getPath());
    }

    public void writeAttributeBytes(VirtualFile file, byte[] bytes) throws IOException {
        ourValues.put(myId + ":" + file.getPath(), bytes);
    }
}
