// Part of the IDE stand-in: history shown as a tree (the VCS offers none).
package com.intellij.openapi.vcs.history;

public interface HistoryAsTreeProvider {
}
