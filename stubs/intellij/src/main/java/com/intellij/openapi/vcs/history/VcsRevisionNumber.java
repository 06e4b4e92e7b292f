// Part of the IDE stand-in: a revision of a file in the VCS.
package com.intellij.openapi.vcs.history;

public interface VcsRevisionNumber extends Comparable<VcsRevisionNumber> {
  VcsRevisionNumber NULL = new VcsRevisionNumber() {
    public String asString() {
      return "";
    }

    public int compareTo(VcsRevisionNumber other) {
      return other == this ? 0 : -1;
    }
  };

  String asString();
}
