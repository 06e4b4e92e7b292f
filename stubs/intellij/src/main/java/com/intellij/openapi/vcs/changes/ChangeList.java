// Part of the IDE stand-in: a change list, as named to the check-in environment.
package com.intellij.openapi.vcs.changes;

public interface ChangeList {
}
