// Part of the IDE stand-in: what a VCS action acts on.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.project.Project;

public interface VcsContext {
  Project getProject();
}
