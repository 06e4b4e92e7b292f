// Part of the IDE stand-in: what the Commit dialog asks of a VCS.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;

import java.util.List;
import java.util.Set;

/**
 * Every method is abstract here, whereas IntelliJ gives several, such as getHelpId and
 * keepChangeListAfterCommit, default bodies.
 */
public interface CheckinEnvironment {
  RefreshableOnComponent createAdditionalOptionsPanel(CheckinProjectPanel panel,
      PairConsumer<Object, Object> additionalDataConsumer);

  String getDefaultMessageFor(FilePath[] filesToCheckin);

  String getHelpId();

  String getCheckinOperationName();

  List<VcsException> commit(List<? extends Change> changes, String preparedComment);

  List<VcsException> commit(List<? extends Change> changes, String commitMessage, CommitContext commitContext,
      Set<? super String> feedback);

  List<VcsException> scheduleMissingFileForDeletion(List<? extends FilePath> files);

  List<VcsException> scheduleUnversionedFilesForAddition(List<? extends VirtualFile> files);

  boolean keepChangeListAfterCommit(ChangeList changeList);

  boolean isRefreshAfterCommitNeeded();
}
