// Part of the IDE stand-in: the FilePath over a java.io.File.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public final class LocalFilePath implements FilePath {
  private final File myFile;
  private final boolean myIsDirectory;

  public LocalFilePath(String path, boolean isDirectory) {
    myFile = new File(path);
    myIsDirectory = isDirectory;
  }

  /**
   * The path comes back with the platform's own separators, while IntelliJ's LocalFilePath gives
   * paths with forward slashes.
   */
  public String getPath() {
    return myFile.getPath();
  }

  public String getName() {
    return myFile.getName();
  }

  public File getIOFile() {
    return myFile;
  }

  public boolean isDirectory() {
    return myIsDirectory;
  }

  public VirtualFile getVirtualFile() {
    return LocalFileSystem.getInstance().findFileByIoFile(myFile);
  }

  public VirtualFile getVirtualFileParent() {
    File parent = myFile.getParentFile();
    return parent == null ? null : LocalFileSystem.getInstance().findFileByIoFile(parent);
  }

  public FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFileName(getName());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocalFilePath && ((LocalFilePath) o).myFile.equals(myFile)
        && ((LocalFilePath) o).myIsDirectory == myIsDirectory;
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return getPath();
  }
}
