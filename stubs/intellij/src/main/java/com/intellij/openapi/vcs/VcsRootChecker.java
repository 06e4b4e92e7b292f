// Part of the IDE stand-in: tells whether a folder is a root of the VCS it supports.
package com.intellij.openapi.vcs;

public abstract class VcsRootChecker {
  public abstract VcsKey getSupportedVcs();

  public abstract boolean isRoot(String path);

  public abstract boolean isVcsDir(String dirName);
}
