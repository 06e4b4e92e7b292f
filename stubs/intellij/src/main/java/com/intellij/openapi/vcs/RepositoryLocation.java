// Part of the IDE stand-in: where in the repository a revision was changed.
package com.intellij.openapi.vcs;

public interface RepositoryLocation {
}
