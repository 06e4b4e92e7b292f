// Part of the IDE stand-in: the error a VCS operation reports to the IDE.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public class VcsException extends Exception {
  private VirtualFile myVirtualFile;
  private boolean myIsWarning;

  public VcsException(String message) {
    super(message);
  }

  public VcsException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  public void setVirtualFile(VirtualFile virtualFile) {
    myVirtualFile = virtualFile;
  }

  public boolean isWarning() {
    return myIsWarning;
  }

  public void setIsWarning(boolean warning) {
    myIsWarning = warning;
  }
}
