// Part of the IDE stand-in: helpers over virtual files.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VfsUtil extends VfsUtilCore {
    public static void saveText(VirtualFile file, String text) throws IOException {
        Files.write(Paths.get(file.getPath()), text.getBytes(StandardCharsets.UTF_8));
    }
}
