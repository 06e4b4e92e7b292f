// Part of the IDE stand-in: reports the local changes in a dirty scope.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public interface ChangeProvider {
  void getChanges(VcsDirtyScope dirtyScope, ChangelistBuilder builder, ProgressIndicator progress,
      ChangeListManagerGate addGate) throws VcsException;

  boolean isModifiedDocumentTrackingRequired();

  default void doCleanup(List<VirtualFile> files) {
  }
}
