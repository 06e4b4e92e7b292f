/*
 * Base for handlers that hold the project they act on; subclasses do their work in execute, which
 * may fail with VcsException.
 */
package com.evbetro.intellij.application;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;

public abstract class BaseHandler {

  public abstract void execute() throws VcsException;

  protected final Project mProject;

  protected BaseHandler(Project project) {
    mProject = project;
  }
}
