// Part of the IDE stand-in: makes file paths and action contexts.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;

import java.io.File;

public class VcsContextFactory {
  private static final VcsContextFactory ourInstance = new VcsContextFactory();

  public static VcsContextFactory getInstance() {
    return ourInstance;
  }

  public VcsContext createCachedContextOn(AnActionEvent event) {
    Project project = event.getProject();
    return () -> project;
  }

  public FilePath createFilePathOn(File file, boolean isDirectory) {
    return new LocalFilePath(file.getPath(), isDirectory);
  }

  /** The older way to reach the factory. */
  public static final class SERVICE {
    public static VcsContextFactory getInstance() {
      return ourInstance;
    }
  }
}
