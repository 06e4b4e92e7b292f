// Part of the IDE stand-in: facts about the operating system.
package com.intellij.openapi.util;

public final class SystemInfo {
    public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
}
