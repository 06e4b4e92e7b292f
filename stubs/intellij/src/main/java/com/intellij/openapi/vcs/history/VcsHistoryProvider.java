// Part of the IDE stand-in: the VCS's file history.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

import javax.swing.JComponent;

/**
 * Lacks IntelliJ's reportAppendableHistory, which streams revisions to a partner.
 */
public interface VcsHistoryProvider {
  VcsDependentHistoryComponents getUICustomization(VcsHistorySession session, JComponent forShortcutRegistration);

  AnAction[] getAdditionalActions(Runnable refresher);

  boolean isDateOmittable();

  String getHelpId();

  VcsHistorySession createSessionFor(FilePath filePath) throws VcsException;

  boolean supportsHistoryForDirectories();

  DiffFromHistoryHandler getHistoryDiffHandler();
}
