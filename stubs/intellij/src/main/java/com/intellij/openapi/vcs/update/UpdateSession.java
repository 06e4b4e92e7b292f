// Part of the IDE stand-in: the outcome of an update.
package com.intellij.openapi.vcs.update;

import com.intellij.openapi.vcs.VcsException;

import java.util.List;

public interface UpdateSession {
  List<VcsException> getExceptions();
}
