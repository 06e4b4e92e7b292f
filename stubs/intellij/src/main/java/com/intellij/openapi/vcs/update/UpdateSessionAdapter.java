// Part of the IDE stand-in: an update outcome given by its errors and whether it was cancelled.
package com.intellij.openapi.vcs.update;

import com.intellij.openapi.vcs.VcsException;

import java.util.List;

public class UpdateSessionAdapter implements UpdateSession {
  private final List<VcsException> myExceptions;
  private final boolean myIsCanceled;

  public UpdateSessionAdapter(List<VcsException> exceptions, boolean isCanceled) {
    myExceptions = exceptions;
    myIsCanceled = isCanceled;
  }

  public List<VcsException> getExceptions() {
    return myExceptions;
  }

  public boolean isCanceled() {
    return myIsCanceled;
  }
}
