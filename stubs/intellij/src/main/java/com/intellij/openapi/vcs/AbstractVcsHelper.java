// Part of the IDE stand-in: shows VCS errors and warnings, on standard error (the IDE's VCS messages view).
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;

public class AbstractVcsHelper {
  private static final AbstractVcsHelper ourInstance = new AbstractVcsHelper();

  public static AbstractVcsHelper getInstance(Project project) {
    return ourInstance;
  }

  public void showError(VcsException e, String tabDisplayName) {
    showErrors(Collections.singletonList(e), tabDisplayName);
  }

  public void showErrors(List<VcsException> errors, String tabDisplayName) {
    for (VcsException e : errors) {
      System.err.println(tabDisplayName + (e.isWarning() ? ": warning: " : ": error: ") + e.getMessage()
          + (e.getVirtualFile() == null ? "" : " (" + e.getVirtualFile().getPath() + ")"));
    }
  }
}
