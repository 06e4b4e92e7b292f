// Part of the IDE stand-in: tells a file's type from its name.
package com.intellij.openapi.fileTypes;

import java.util.Set;
import javax.swing.Icon;
import javax.swing.UIManager;

public final class FileTypeManager {
    private static final FileTypeManager ourInstance = new FileTypeManager();
    private static final Set<String> BINARY_EXTENSIONS = Set.of(
            "png", "jpg", "jpeg", "gif", "bmp", "ico", "zip", "jar", "gz", "tar", "7z",
            "class", "exe", "dll", "so", "bin", "pdf", "doc", "docx", "xls", "xlsx");

    private final FileType myText = new SimpleFileType(false);
    private final FileType myBinary = new SimpleFileType(true);

    public static FileTypeManager getInstance() {
        return ourInstance;
    }

    public FileType getFileTypeByFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        // Returns one of just two types, so an unrecognised name counts as text here, unlike the
        // IDE, which gives its unknown file type.
        return BINARY_EXTENSIONS.contains(extension) ? myBinary : myText;
    }

    private static final class SimpleFileType implements FileType {
        private final boolean myBinary;

        SimpleFileType(boolean binary) {
            myBinary = binary;
        }

        @Override
        public boolean isBinary() {
            return myBinary;
        }

        @Override
        public Icon getIcon() {
            return UIManager.getIcon("FileView.fileIcon");
        }
    }
}
