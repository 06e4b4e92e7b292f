// Part of the IDE stand-in: what Update Project asks of a VCS.
package com.intellij.openapi.vcs.update;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.FilePath;

import java.util.Collection;

public interface UpdateEnvironment {
  void fillGroups(UpdatedFiles updatedFiles);

  UpdateSession updateDirectories(FilePath[] contentRoots, UpdatedFiles updatedFiles,
      ProgressIndicator progressIndicator, Ref<SequentialUpdatesContext> context);

  Configurable createConfigurable(Collection<FilePath> files);

  boolean validateOptions(Collection<FilePath> roots);
}
