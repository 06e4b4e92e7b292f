// Part of the IDE stand-in: an update outcome given by its errors.
package com.intellij.openapi.vcs.update;

import com.intellij.openapi.vcs.VcsException;

import java.util.List;

public class UpdateSessionAdapter implements UpdateSession {
  private final List<VcsException> myExceptions;

  public UpdateSessionAdapter(List<VcsException> exceptions, boolean isCanceled) {
    myExceptions = exceptions;
  }

  public List<VcsException> getExceptions() {
    return myExceptions;
  }
}
