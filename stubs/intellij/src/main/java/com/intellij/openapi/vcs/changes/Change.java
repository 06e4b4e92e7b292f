// Part of the IDE stand-in: a file's change between two revisions.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;

public class Change {
  private final ContentRevision myBeforeRevision;
  private final ContentRevision myAfterRevision;
  private final FileStatus myFileStatus;

  public Change(ContentRevision beforeRevision, ContentRevision afterRevision) {
    this(beforeRevision, afterRevision, beforeRevision == null ? FileStatus.ADDED
        : afterRevision == null ? FileStatus.DELETED : FileStatus.MODIFIED);
  }

  public Change(ContentRevision beforeRevision, ContentRevision afterRevision, FileStatus fileStatus) {
    myBeforeRevision = beforeRevision;
    myAfterRevision = afterRevision;
    // A null status stays null here, whereas IntelliJ works it out from the two revisions.
    myFileStatus = fileStatus;
  }

  public ContentRevision getBeforeRevision() {
    return myBeforeRevision;
  }

  public ContentRevision getAfterRevision() {
    return myAfterRevision;
  }

  public FileStatus getFileStatus() {
    return myFileStatus;
  }
}
