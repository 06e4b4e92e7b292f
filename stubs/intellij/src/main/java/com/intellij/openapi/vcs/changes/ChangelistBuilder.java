// Part of the IDE stand-in: what a change provider reports into.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.VirtualFile;

public interface ChangelistBuilder {
  void processChange(Change change, VcsKey vcsKey);

  void processUnversionedFile(VirtualFile file);

  void processUnversionedFile(FilePath file);

  void processIgnoredFile(FilePath file);
}
