// Part of the IDE stand-in: charset helpers.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;

public class CharsetToolkit {
    public static String bytesToString(byte[] bytes, Charset charset) {
        return new String(bytes, charset);
    }
}
