// Part of the IDE stand-in: system property helpers.
package com.intellij.util;

public final class SystemProperties {
    public static String getLineSeparator() {
        return System.lineSeparator();
    }
}
