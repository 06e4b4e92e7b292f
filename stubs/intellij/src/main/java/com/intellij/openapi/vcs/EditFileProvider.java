// Part of the IDE stand-in: makes read-only files writable when the user starts typing into them.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public interface EditFileProvider {
  void editFiles(VirtualFile[] files) throws VcsException;

  String getRequestText();
}
