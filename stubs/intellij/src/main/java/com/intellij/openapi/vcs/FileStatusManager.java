// Part of the IDE stand-in: the file status cache; the stand-in keeps none, so there is nothing to drop.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public class FileStatusManager {
  private static final FileStatusManager ourInstance = new FileStatusManager();

  public static FileStatusManager getInstance(Project project) {
    return ourInstance;
  }

  public void fileStatusesChanged() {
  }
}
