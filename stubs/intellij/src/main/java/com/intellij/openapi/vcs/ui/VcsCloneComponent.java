// Part of the IDE stand-in: a VCS's page in the Get from VCS dialog.
package com.intellij.openapi.vcs.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.CheckoutProvider;

import java.util.List;

import javax.swing.JComponent;

public interface VcsCloneComponent extends Disposable {
  JComponent getView();

  void doClone(CheckoutProvider.Listener listener);

  boolean isOkEnabled();

  List<ValidationInfo> doValidateAll();

  JComponent getPreferredFocusedComponent();
}
