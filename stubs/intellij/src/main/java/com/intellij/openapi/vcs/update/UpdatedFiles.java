// Part of the IDE stand-in: the Update Project result, as groups of paths.
package com.intellij.openapi.vcs.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdatedFiles {
  private final Map<String, FileGroup> myGroups = new LinkedHashMap<>();

  private UpdatedFiles() {
    // Only these four flat groups exist, unlike the IDE, so other ids give null.
    for (String id : new String[] {"UPDATED", "CREATED", "REMOVED_FROM_REPOSITORY", "MODIFIED"}) {
      myGroups.put(id, new FileGroup(id));
    }
  }

  public static UpdatedFiles create() {
    return new UpdatedFiles();
  }

  public FileGroup getGroupById(String id) {
    return myGroups.get(id);
  }

  public List<FileGroup> getTopLevelGroups() {
    return new ArrayList<>(myGroups.values());
  }
}
