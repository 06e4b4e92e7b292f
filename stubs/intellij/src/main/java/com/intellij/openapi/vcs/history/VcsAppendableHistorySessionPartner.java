// Part of the IDE stand-in: receives a history as the VCS reads it.
package com.intellij.openapi.vcs.history;

public interface VcsAppendableHistorySessionPartner {
  void reportCreatedEmptySession(VcsAbstractHistorySession session);

  void acceptRevision(VcsFileRevision revision);
}
