// Part of the IDE stand-in: lets a change provider reach change lists during a refresh (the VCS uses none).
package com.intellij.openapi.vcs.changes;

public interface ChangeListManagerGate {
}
