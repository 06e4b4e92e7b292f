// Part of the IDE stand-in: file path and virtual file look-ups for VCS code.
package com.intellij.vcsUtil;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class VcsUtil {
  public static FilePath getFilePath(String path) {
    return getFilePath(new File(path));
  }

  public static FilePath getFilePath(String path, boolean isDirectory) {
    return new LocalFilePath(path, isDirectory);
  }

  public static FilePath getFilePath(File file) {
    return new LocalFilePath(file.getPath(), file.isDirectory());
  }

  public static FilePath getFilePath(VirtualFile file) {
    return new LocalFilePath(file.getPath(), file.isDirectory());
  }

  public static VirtualFile getVirtualFile(String path) {
    return getVirtualFile(new File(path));
  }

  public static VirtualFile getVirtualFile(File file) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }
}
