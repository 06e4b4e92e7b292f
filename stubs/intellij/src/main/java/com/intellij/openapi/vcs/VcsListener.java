// Part of the IDE stand-in: told when the directory-to-VCS mappings change.
package com.intellij.openapi.vcs;

public interface VcsListener {
  void directoryMappingChanged();
}
