// Part of the IDE stand-in: the base of a VCS plug-in, with its project, name, key and providers.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class AbstractVcs {
  protected final Project myProject;
  private final String myName;
  private final VcsKey myKey;

  public AbstractVcs(Project project, String name) {
    myProject = project;
    myName = name;
    myKey = createKey(name);
  }

  public static VcsKey createKey(String name) {
    return new VcsKey(name);
  }

  public String getName() {
    return myName;
  }

  public abstract String getDisplayName();

  public Project getProject() {
    return myProject;
  }

  public final VcsKey getKeyInstanceMethod() {
    return myKey;
  }

  /** Called by ProjectLevelVcsManager when a root is first mapped to this VCS. */
  protected void activate() {
  }

  protected void deactivate() {
  }

  public ChangeProvider getChangeProvider() {
    return null;
  }

  public CheckinEnvironment getCheckinEnvironment() {
    return null;
  }

  public RollbackEnvironment getRollbackEnvironment() {
    return null;
  }

  public UpdateEnvironment getUpdateEnvironment() {
    return null;
  }

  public VcsHistoryProvider getVcsHistoryProvider() {
    return null;
  }

  public VcsHistoryProvider getVcsBlockHistoryProvider() {
    return null;
  }

  public AnnotationProvider getAnnotationProvider() {
    return null;
  }

  public DiffProvider getDiffProvider() {
    return null;
  }

  public EditFileProvider getEditFileProvider() {
    return null;
  }

  public boolean isVersionedDirectory(VirtualFile dir) {
    return false;
  }
}
