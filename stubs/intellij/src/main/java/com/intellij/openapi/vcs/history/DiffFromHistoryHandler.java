// Part of the IDE stand-in: a VCS's own diff from the History view (the VCS offers none).
package com.intellij.openapi.vcs.history;

public interface DiffFromHistoryHandler {
}
