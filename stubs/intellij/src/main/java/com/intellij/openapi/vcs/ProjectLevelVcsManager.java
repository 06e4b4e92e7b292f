// Part of the IDE stand-in: the VCSs registered in a project, the roots mapped to them, and which are active.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectLevelVcsManager {
  public static final Topic<VcsListener> VCS_CONFIGURATION_CHANGED =
      new Topic<>("VCS configuration changed", VcsListener.class);


  private final Project myProject;
  private final Map<String, AbstractVcs> myVcss = new LinkedHashMap<>();
  private final Map<VirtualFile, AbstractVcs> myMappings = new LinkedHashMap<>();
  private final Set<AbstractVcs> myActiveVcss = new LinkedHashSet<>();

  private ProjectLevelVcsManager(Project project) {
    myProject = project;
  }

  public static ProjectLevelVcsManager getInstance(Project project) {
    return project.getService(ProjectLevelVcsManager.class);
  }

  public synchronized void registerVcs(AbstractVcs vcs) {
    myVcss.put(vcs.getName(), vcs);
  }

  /** Maps a root to the registered VCS of that name; a VCS is activated when its first root is mapped. */
  public void setDirectoryMapping(VirtualFile root, String vcsName) {
    AbstractVcs vcs = findVcsByName(vcsName);
    boolean newlyActive;
    synchronized (this) {
      myMappings.put(root, vcs);
      // Remapping a root to another VCS leaves the old one active here, unlike IntelliJ, which
      // deactivates a VCS that no longer has any mapped root.
      newlyActive = myActiveVcss.add(vcs);
    }
    myProject.getMessageBus().syncPublisher(VCS_CONFIGURATION_CHANGED).directoryMappingChanged();
    if (newlyActive) {
      vcs.activate();
    }
  }

  /** The project closes: its active VCSs are deactivated. */
  public void projectClosed() {
    AbstractVcs[] active;
    synchronized (this) {
      active = myActiveVcss.toArray(new AbstractVcs[0]);
      myActiveVcss.clear();
    }
    for (AbstractVcs vcs : active) {
      vcs.deactivate();
    }
  }

  public synchronized AbstractVcs findVcsByName(String name) {
    return myVcss.get(name);
  }

  public synchronized AbstractVcs[] getAllActiveVcss() {
    return myActiveVcss.toArray(new AbstractVcs[0]);
  }

  public synchronized boolean checkVcsIsActive(AbstractVcs vcs) {
    return myActiveVcss.contains(vcs);
  }

  public synchronized VirtualFile[] getRootsUnderVcs(AbstractVcs vcs) {
    List<VirtualFile> roots = new ArrayList<>();
    for (Map.Entry<VirtualFile, AbstractVcs> mapping : myMappings.entrySet()) {
      if (mapping.getValue() == vcs) {
        roots.add(mapping.getKey());
      }
    }
    return roots.toArray(new VirtualFile[0]);
  }

  /** The VCS of the innermost mapped root that holds the file. */
  public synchronized AbstractVcs getVcsFor(VirtualFile file) {
    VirtualFile best = null;
    for (VirtualFile root : myMappings.keySet()) {
      if (VfsUtil.isAncestor(root, file, false) && (best == null || VfsUtil.isAncestor(best, root, true))) {
        best = root;
      }
    }
    return best == null ? null : myMappings.get(best);
  }

  public boolean checkAllFilesAreUnder(AbstractVcs vcs, VirtualFile[] files) {
    for (VirtualFile file : files) {
      if (getVcsFor(file) != vcs) {
        return false;
      }
    }
    return true;
  }
}
