// Part of the IDE stand-in: the content of a file at one revision.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

public interface ContentRevision {
  String getContent() throws VcsException;

  FilePath getFile();
}
