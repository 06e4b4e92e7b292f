// Part of the IDE stand-in: a Get from VCS entry.
package com.intellij.openapi.vcs;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;

import java.io.File;

public interface CheckoutProvider {
  void doCheckout(Project project, Listener listener);

  String getVcsName();

  default VcsCloneComponent buildVcsCloneComponent(Project project, ModalityState modalityState,
      VcsCloneDialogComponentStateListener listener) {
    // Gives null here; IntelliJ's default builds a generic clone component instead.
    return null;
  }

  interface Listener {
    void directoryCheckedOut(File directory, VcsKey vcs);

    void checkoutCompleted();
  }
}
