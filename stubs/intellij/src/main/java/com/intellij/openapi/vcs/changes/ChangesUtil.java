// Part of the IDE stand-in: the paths of a change.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public final class ChangesUtil {
  public static FilePath getBeforePath(Change change) {
    return change.getBeforeRevision() == null ? null : change.getBeforeRevision().getFile();
  }

  public static FilePath getAfterPath(Change change) {
    return change.getAfterRevision() == null ? null : change.getAfterRevision().getFile();
  }
}
