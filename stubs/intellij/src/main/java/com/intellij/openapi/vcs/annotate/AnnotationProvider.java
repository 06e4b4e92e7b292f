// Part of the IDE stand-in: the VCS's per-line annotation (blame) of a file.
package com.intellij.openapi.vcs.annotate;

import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

public interface AnnotationProvider {
  FileAnnotation annotate(VirtualFile file) throws VcsException;

  FileAnnotation annotate(VirtualFile file, VcsFileRevision revision) throws VcsException;

  boolean isAnnotationValid(VcsFileRevision rev);
}
