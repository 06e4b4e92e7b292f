// Part of the IDE stand-in: a panel that can be refreshed (the Commit dialog's).
package com.intellij.openapi.vcs.ui;

public interface Refreshable {
}
