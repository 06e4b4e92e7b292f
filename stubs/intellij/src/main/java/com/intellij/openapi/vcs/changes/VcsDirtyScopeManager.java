// Part of the IDE stand-in: records what is dirty until ChangeListManager's next refresh takes it as a scope.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;

import java.util.HashSet;
import java.util.Set;

public class VcsDirtyScopeManager implements VirtualFileListener, Disposable {

  private final Project myProject;
  private final Set<FilePath> myDirtyFiles = new HashSet<>();
  private final Set<FilePath> myDirtyDirectories = new HashSet<>();
  private boolean myEverythingDirty = true;

  private VcsDirtyScopeManager(Project project) {
    myProject = project;
    VirtualFileManager.getInstance().addVirtualFileListener(this);
  }

  /** As in the IDE, a file created under a VCS root is dirty. */
  @Override
  public void fileCreated(VirtualFileEvent event) {
    if (ProjectLevelVcsManager.getInstance(myProject).getVcsFor(event.getFile()) != null) {
      fileDirty(event.getFile());
    }
  }

  @Override
  public void dispose() {
    VirtualFileManager.getInstance().removeVirtualFileListener(this);
  }

  public static VcsDirtyScopeManager getInstance(Project project) {
    return project.getService(VcsDirtyScopeManager.class);
  }

  public synchronized void markEverythingDirty() {
    myEverythingDirty = true;
  }

  public synchronized void fileDirty(VirtualFile file) {
    // Files outside every VCS root are recorded too, while the IDE drops them.
    myDirtyFiles.add(VcsUtil.getFilePath(file));
  }

  public synchronized void dirDirtyRecursively(VirtualFile dir) {
    myDirtyDirectories.add(VcsUtil.getFilePath(dir));
  }

  /** Hands over what is dirty and starts afresh; null when nothing is. Everything dirty means the VCS roots. */
  synchronized VcsDirtyScope retrieveScope() {
    if (!myEverythingDirty && myDirtyFiles.isEmpty() && myDirtyDirectories.isEmpty()) {
      return null;
    }
    Set<FilePath> dirs = new HashSet<>(myDirtyDirectories);
    if (myEverythingDirty) {
      ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(myProject);
      for (AbstractVcs vcs : vcsManager.getAllActiveVcss()) {
        for (VirtualFile root : vcsManager.getRootsUnderVcs(vcs)) {
          dirs.add(VcsUtil.getFilePath(root));
        }
      }
    }
    // One scope spans every VCS here, while the IDE builds a separate scope for each VCS.
    VcsDirtyScope scope = new VcsDirtyScope(new HashSet<>(myDirtyFiles), dirs, myEverythingDirty);
    myDirtyFiles.clear();
    myDirtyDirectories.clear();
    myEverythingDirty = false;
    return scope;
  }
}
