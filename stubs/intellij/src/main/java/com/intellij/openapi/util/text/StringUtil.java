// Part of the IDE stand-in: string helpers.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static String convertLineSeparators(String text, String newSeparator) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", newSeparator);
    }
}
