// Part of the IDE stand-in: data shared by the steps of one commit.
package com.intellij.openapi.vcs.changes;

public class CommitContext {
}
