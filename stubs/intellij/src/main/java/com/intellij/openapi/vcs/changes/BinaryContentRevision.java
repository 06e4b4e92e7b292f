// Part of the IDE stand-in: a revision of a binary file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.VcsException;

public interface BinaryContentRevision extends ContentRevision {
  byte[] getBinaryContent() throws VcsException;
}
