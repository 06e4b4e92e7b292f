// Part of the IDE stand-in: the files and folders whose status a change provider is asked to refresh.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

import java.nio.file.Path;
import java.util.Set;

public class VcsDirtyScope {
  private final Set<FilePath> myDirtyFiles;
  private final Set<FilePath> myDirtyDirectories;
  private final boolean myEverythingDirty;

  VcsDirtyScope(Set<FilePath> dirtyFiles, Set<FilePath> dirtyDirectories, boolean everythingDirty) {
    myDirtyFiles = dirtyFiles;
    myDirtyDirectories = dirtyDirectories;
    myEverythingDirty = everythingDirty;
  }

  public Set<FilePath> getDirtyFiles() {
    return myDirtyFiles;
  }

  public Set<FilePath> getRecursivelyDirtyDirectories() {
    return myDirtyDirectories;
  }

  public boolean wasEveryThingDirty() {
    return myEverythingDirty;
  }

  public boolean belongsTo(FilePath path) {
    Path p = path.getIOFile().toPath();
    for (FilePath dir : myDirtyDirectories) {
      if (p.startsWith(dir.getIOFile().toPath())) {
        return true;
      }
    }
    for (FilePath file : myDirtyFiles) {
      // A dirty folder listed among the files matches only itself here, while in the IDE its
      // direct children belong to the scope too.
      if (p.equals(file.getIOFile().toPath())) {
        return true;
      }
    }
    return false;
  }
}
