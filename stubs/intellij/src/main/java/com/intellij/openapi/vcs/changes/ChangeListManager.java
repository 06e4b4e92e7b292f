// Part of the IDE stand-in: the local changes, as the active VCSs' change providers report them.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChangeListManager {
  private static final ChangeListManagerGate ourGate = new ChangeListManagerGate() {
  };

  private final Project myProject;
  private final Map<String, Change> myChanges = new LinkedHashMap<>();
  private final Map<String, FilePath> myUnversioned = new LinkedHashMap<>();
  private final Map<String, FilePath> myIgnored = new LinkedHashMap<>();

  private ChangeListManager(Project project) {
    myProject = project;
  }

  public static ChangeListManager getInstance(Project project) {
    return project.getService(ChangeListManager.class);
  }

  /** Runs the active VCSs' change providers on what is dirty; their reports replace what was known there. */
  public void ensureUpToDate() {
    ProgressManager.getInstance().runProcessWithProgressSynchronously(
        () -> refresh(ProgressManager.getInstance().getProgressIndicator()), "Refreshing changes", false, myProject);
  }

  private void refresh(ProgressIndicator indicator) {
    AbstractVcs[] vcss = ProjectLevelVcsManager.getInstance(myProject).getAllActiveVcss();
    VcsDirtyScope scope = vcss.length == 0 ? null : VcsDirtyScopeManager.getInstance(myProject).retrieveScope();
    if (scope == null) {
      return;
    }
    Collector collector = new Collector();
    for (AbstractVcs vcs : vcss) {
      ChangeProvider provider = vcs.getChangeProvider();
      try {
        if (provider != null) {
          // Every active VCS gets the same whole scope here, whereas IntelliJ hands each change
          // provider a scope limited to that VCS's own roots.
          provider.getChanges(scope, collector, indicator, ourGate);
        }
      } catch (VcsException e) {
        AbstractVcsHelper.getInstance(myProject).showError(e, "Local Changes");
      }
    }
    synchronized (this) {
      myChanges.values().removeIf(change -> scope.belongsTo(pathOf(change)));
      myUnversioned.values().removeIf(scope::belongsTo);
      myIgnored.values().removeIf(scope::belongsTo);
      myChanges.putAll(collector.myChanges);
      myUnversioned.putAll(collector.myUnversioned);
      myIgnored.putAll(collector.myIgnored);
    }
  }

  public synchronized List<Change> getAllChanges() {
    return new ArrayList<>(myChanges.values());
  }

  public synchronized List<FilePath> getUnversionedFilesPaths() {
    return new ArrayList<>(myUnversioned.values());
  }

  public synchronized List<FilePath> getIgnoredFilePaths() {
    return new ArrayList<>(myIgnored.values());
  }

  public synchronized Change getChange(FilePath file) {
    return myChanges.get(file.getPath());
  }

  public synchronized Change getChange(VirtualFile file) {
    return myChanges.get(key(file));
  }

  public synchronized boolean isUnversioned(VirtualFile file) {
    return myUnversioned.containsKey(key(file));
  }

  public synchronized boolean isIgnoredFile(VirtualFile file) {
    return myIgnored.containsKey(key(file));
  }

  /** The IDE brings the list up to date soon after files become dirty; the stand-in does it before a status is read. */
  public FileStatus getStatus(VirtualFile file) {
    ensureUpToDate();
    Change change = getChange(file);
    if (change != null) {
      return change.getFileStatus();
    }
    return isUnversioned(file) ? FileStatus.UNKNOWN : isIgnoredFile(file) ? FileStatus.IGNORED : FileStatus.NOT_CHANGED;
  }

  private static String key(VirtualFile file) {
    return new File(file.getPath()).getPath();
  }

  private static FilePath pathOf(Change change) {
    return change.getAfterRevision() != null ? ChangesUtil.getAfterPath(change) : ChangesUtil.getBeforePath(change);
  }

  private static class Collector implements ChangelistBuilder {
    private final Map<String, Change> myChanges = new LinkedHashMap<>();
    private final Map<String, FilePath> myUnversioned = new LinkedHashMap<>();
    private final Map<String, FilePath> myIgnored = new LinkedHashMap<>();

    /**
     * The VCS key is ignored here; IntelliJ keeps it with the change.
     */
    public void processChange(Change change, VcsKey vcsKey) {
      myChanges.put(pathOf(change).getPath(), change);
    }

    public void processUnversionedFile(VirtualFile file) {
      processUnversionedFile(VcsUtil.getFilePath(file));
    }

    public void processUnversionedFile(FilePath file) {
      myUnversioned.put(file.getPath(), file);
    }

    public void processIgnoredFile(FilePath file) {
      myIgnored.put(file.getPath(), file);
    }
  }
}
