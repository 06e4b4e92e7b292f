// Part of the IDE stand-in: a path that the VCS works on, whether or not the file exists.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public interface FilePath {
  String getPath();

  String getName();

  File getIOFile();

  boolean isDirectory();

  VirtualFile getVirtualFile();

  VirtualFile getVirtualFileParent();

  FileType getFileType();
}
