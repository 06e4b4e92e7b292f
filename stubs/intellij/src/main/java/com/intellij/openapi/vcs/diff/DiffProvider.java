// Part of the IDE stand-in: the repository revision a file is compared with, and its content.
package com.intellij.openapi.vcs.diff;

import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

public interface DiffProvider {
  VcsRevisionNumber getCurrentRevision(VirtualFile file);

  ContentRevision createFileContent(VcsRevisionNumber revisionNumber, VirtualFile selectedFile);
}
