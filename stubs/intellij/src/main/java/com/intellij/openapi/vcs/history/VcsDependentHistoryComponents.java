// Part of the IDE stand-in: extra History view columns a VCS asks for (the stand-in's view shows none).
package com.intellij.openapi.vcs.history;

import com.intellij.util.ui.ColumnInfo;

public final class VcsDependentHistoryComponents {
  private VcsDependentHistoryComponents() {
  }

  public static VcsDependentHistoryComponents createOnlyColumns(ColumnInfo[] columns) {
    return new VcsDependentHistoryComponents();
  }
}
