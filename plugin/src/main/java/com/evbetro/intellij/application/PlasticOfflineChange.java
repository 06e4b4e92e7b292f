/*
 * Holds a file, which may be null, an optional IDE Change and a validity flag. Objects start valid
 * and only setValid changes the flag, while the file and the change stay fixed once built.
 */
package com.evbetro.intellij.application;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public class PlasticOfflineChange {
    private Change mChange;
    private VirtualFile mVirtualFile;
    private boolean mIsValid;

    /**
     * Package-private shortcut that leaves the change null.
     */
    PlasticOfflineChange(@Nullable VirtualFile vFile) {
        this(vFile, null);
    }

    public PlasticOfflineChange(@Nullable VirtualFile vFile, Change change) {
        mVirtualFile = vFile;
        mChange = change;

        mIsValid = true;
    }

    public VirtualFile getVirtualFile() {
        return mVirtualFile;
    }

    public Change getChange() { return mChange; }

    public void setValid(boolean isValid) {
        mIsValid = isValid;
    }

    boolean isValid() {
        return mIsValid;
    }

}
