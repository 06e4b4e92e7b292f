// Part of the IDE stand-in: function helpers.
package com.intellij.util;

public final class FunctionUtil {
    public static <T> T nullConstant() {
        return null;
    }
}
