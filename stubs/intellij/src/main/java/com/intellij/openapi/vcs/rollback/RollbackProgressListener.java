// Part of the IDE stand-in: follows a rollback's progress.
package com.intellij.openapi.vcs.rollback;

import com.intellij.openapi.vcs.changes.Change;

public interface RollbackProgressListener {
  RollbackProgressListener EMPTY = new RollbackProgressListener() {
    public void determinate() {
    }

    public void indeterminate() {
    }

    public void accept(Change change) {
    }
  };

  void determinate();

  void indeterminate();

  void accept(Change change);
}
