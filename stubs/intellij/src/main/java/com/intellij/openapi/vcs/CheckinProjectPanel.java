// Part of the IDE stand-in: the Commit dialog's panel, as handed to a VCS's extra options.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vcs.ui.Refreshable;

public interface CheckinProjectPanel extends Refreshable {
}
