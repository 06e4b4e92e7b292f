// Part of the IDE stand-in: a rollback environment that only rolls back changes.
package com.intellij.openapi.vcs.rollback;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public abstract class DefaultRollbackEnvironment implements RollbackEnvironment {
  public String getRollbackOperationName() {
    return "Rollback";
  }

  public void rollbackMissingFileDeletion(List<? extends FilePath> files, List<? super VcsException> exceptions,
      RollbackProgressListener listener) {
  }

  public void rollbackModifiedWithoutCheckout(List<? extends VirtualFile> files,
      List<? super VcsException> exceptions, RollbackProgressListener listener) {
  }

  public void rollbackIfUnchanged(VirtualFile file) {
  }
}
