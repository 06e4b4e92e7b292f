// Part of the IDE stand-in: the status of a file in the change list.
package com.intellij.openapi.vcs;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED");
  public static final FileStatus ADDED = new FileStatus("ADDED");
  public static final FileStatus DELETED = new FileStatus("DELETED");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED");
  public static final FileStatus UNKNOWN = new FileStatus("UNKNOWN");
  public static final FileStatus IGNORED = new FileStatus("IGNORED");

  private final String myId;

  private FileStatus(String id) {
    myId = id;
  }

  @Override
  public String toString() {
    return myId;
  }
}
