// Part of the IDE stand-in: a VCS's options panel in the Commit dialog.
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
  JComponent getComponent();

  void refresh();

  void saveState();

  void restoreState();
}
