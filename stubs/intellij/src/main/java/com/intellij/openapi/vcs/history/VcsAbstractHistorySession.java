// Part of the IDE stand-in: a history session over a list of revisions; the current revision is asked for once.
package com.intellij.openapi.vcs.history;

import java.util.ArrayList;
import java.util.List;

public abstract class VcsAbstractHistorySession implements VcsHistorySession {
  private final List<VcsFileRevision> myRevisions;
  private VcsRevisionNumber myCurrentRevisionNumber;

  public VcsAbstractHistorySession(List<? extends VcsFileRevision> revisions, VcsRevisionNumber currentRevisionNumber) {
    myRevisions = new ArrayList<>(revisions);
    myCurrentRevisionNumber = currentRevisionNumber;
  }

  protected abstract VcsRevisionNumber calcCurrentRevisionNumber();

  public abstract VcsHistorySession copy();

  public HistoryAsTreeProvider getHistoryAsTreeProvider() {
    return null;
  }

  public List<VcsFileRevision> getRevisionList() {
    return myRevisions;
  }

  public synchronized VcsRevisionNumber getCurrentRevisionNumber() {
    if (myCurrentRevisionNumber == null) {
      myCurrentRevisionNumber = calcCurrentRevisionNumber();
    }
    return myCurrentRevisionNumber;
  }
}
