// Part of the IDE stand-in: saves open documents and syncs the VFS with the disk.
package com.intellij.ide;

import com.intellij.openapi.fileEditor.FileDocumentManager;

public final class SaveAndSyncHandler {
    private static final SaveAndSyncHandler ourInstance = new SaveAndSyncHandler();

    public static SaveAndSyncHandler getInstance() {
        return ourInstance;
    }

    public void refreshOpenFiles() {
        // The stand-in's virtual files read the disk directly, so saving the documents is all there is to do.
        FileDocumentManager.getInstance().saveAllDocuments();
    }
}
