// Part of the IDE stand-in: one group of the Update Project result, with the paths added to it.
package com.intellij.openapi.vcs.update;

import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.ArrayList;
import java.util.List;

public class FileGroup {
  private final String myId;
  private final List<String> myFiles = new ArrayList<>();

  FileGroup(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  public synchronized List<String> getFiles() {
    return new ArrayList<>(myFiles);
  }

  public synchronized void add(String path, VcsKey vcsKey, VcsRevisionNumber revision) {
    myFiles.add(path);
  }
}
