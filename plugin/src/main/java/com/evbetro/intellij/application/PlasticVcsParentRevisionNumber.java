package com.evbetro.intellij.application;

import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import org.jetbrains.annotations.NotNull;

/**
 * Orders revisions by the parent revision id of each file. A null revision info on this side, or a
 * different revision type, returns -1 (0 when both sides have a null info). A null on the other
 * side returns 1.
 */
class PlasticVcsParentRevisionNumber implements VcsRevisionNumber {
  private PlasticFile mPlasticFile;

  PlasticVcsParentRevisionNumber(PlasticFile plasticFile) {
    mPlasticFile = plasticFile;
  }

  @Override
  public String asString() {
    return "parent revision";
  }

  @Override
  public int compareTo(@NotNull VcsRevisionNumber o) {
    if (o == this) {
      return 0;
    }

    InternalRevisionInfo revInfo = mPlasticFile.getRevisionInfo();
    if (revInfo == null) {
      return (o instanceof PlasticVcsParentRevisionNumber
          && ((PlasticVcsParentRevisionNumber) o).mPlasticFile.getRevisionInfo() == null) ? 0 : -1;
    }

    if (!(o instanceof PlasticVcsParentRevisionNumber)) {
      return -1;
    }

    InternalRevisionInfo otherRevInfo = ((PlasticVcsParentRevisionNumber) o).mPlasticFile.getRevisionInfo();
    if (otherRevInfo == null) {
      return 1;
    }

    long parentRevId = revInfo.getParentRevId();
    long otherParentRevId = otherRevInfo.getParentRevId();

    return Long.compare(parentRevId, otherParentRevId);
  }
}
