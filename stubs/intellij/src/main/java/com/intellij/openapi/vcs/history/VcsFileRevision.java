// Part of the IDE stand-in: one entry of a file's history.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.vcs.VcsException;

import java.io.IOException;
import java.util.Date;

public interface VcsFileRevision {
  VcsRevisionNumber getRevisionNumber();

  Date getRevisionDate();

  String getAuthor();

  String getCommitMessage();

  byte[] loadContent() throws IOException, VcsException;
}
