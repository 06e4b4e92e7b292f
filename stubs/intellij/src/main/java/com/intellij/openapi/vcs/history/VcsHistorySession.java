// Part of the IDE stand-in: a file's history as the History view shows it.
package com.intellij.openapi.vcs.history;

import java.util.List;

public interface VcsHistorySession {
  List<VcsFileRevision> getRevisionList();
}
