// Part of the IDE stand-in: lets a Get from VCS page enable the dialog's Clone button.
package com.intellij.openapi.vcs.ui.cloneDialog;

public interface VcsCloneDialogComponentStateListener {
  void onOkActionEnabled(boolean enabled);
}
