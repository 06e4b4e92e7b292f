// Part of the IDE stand-in: a revision of a binary file.
package com.intellij.openapi.vcs.changes;

public interface BinaryContentRevision extends ContentRevision {
}
