// Part of the IDE stand-in: the editor documents of files (the stand-in opens no editors).
package com.intellij.openapi.fileEditor;

public final class FileDocumentManager {
    private static final FileDocumentManager ourInstance = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return ourInstance;
    }

    public void saveAllDocuments() {
        // No editor holds unsaved text in the stand-in, so there is nothing to write.
    }
}
