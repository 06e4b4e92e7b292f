// Part of the IDE stand-in: file path helpers.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;

import java.io.File;

public class FileUtil {
    public static boolean pathsEqual(String path1, String path2) {
        if (path1 == null || path2 == null)
            return path1 == path2;
        String p1 = new File(path1).toPath().normalize().toString();
        String p2 = new File(path2).toPath().normalize().toString();
        // Unlike IntelliJ, macOS paths compare case-sensitively here.
        return SystemInfo.isWindows ? p1.equalsIgnoreCase(p2) : p1.equals(p2);
    }
}
