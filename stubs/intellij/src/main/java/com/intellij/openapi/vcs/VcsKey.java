// Part of the IDE stand-in: the key that names a VCS in change lists and update groups.
package com.intellij.openapi.vcs;

public final class VcsKey {
  private final String myName;

  VcsKey(String name) {
    myName = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VcsKey && ((VcsKey) o).myName.equals(myName);
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }
}
