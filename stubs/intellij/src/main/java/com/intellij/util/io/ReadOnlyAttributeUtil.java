// Part of the IDE stand-in: sets or clears the read-only flag of a file on the disk.
package com.intellij.util.io;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;

import java.io.IOException;

public final class ReadOnlyAttributeUtil {
    public static void setReadOnlyAttribute(VirtualFile file, boolean readOnlyStatus) throws IOException {
        ((NewVirtualFile) file).setWritable(!readOnlyStatus);
    }
}
