// Part of the IDE stand-in: the annotation of a file, line by line.
package com.intellij.openapi.vcs.annotate;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Date;
import java.util.List;

public abstract class FileAnnotation {
  /**
   * The project is dropped here, whereas IntelliJ's FileAnnotation keeps it.
   */
  protected FileAnnotation(Project project) {
  }

  public abstract void dispose();

  public abstract LineAnnotationAspect[] getAspects();

  public abstract String getToolTip(int lineNumber);

  public abstract String getAnnotatedContent();

  public abstract VcsRevisionNumber getLineRevisionNumber(int lineNumber);

  public abstract Date getLineDate(int lineNumber);

  public abstract VcsRevisionNumber originalRevision(int lineNumber);

  public abstract VcsRevisionNumber getCurrentRevision();

  public abstract List<VcsFileRevision> getRevisions();

  public abstract boolean revisionsNotEmpty();

  public abstract AnnotationSourceSwitcher getAnnotationSourceSwitcher();

  public abstract int getLineCount();

  public abstract VirtualFile getFile();
}
