/*
 * Checks out a set of files as a blocking command, and can also run offline. Offline,
 * prepareOffline saves each file's current content and then clears read-only flags. getChanges
 * then pairs a cached before-revision with the live content for each file. checkMerge turns off
 * offline validity when the operation it merges with is an undo.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.intellij.application.changes.PlasticCachingContentRevision;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckoutOperation extends VcsOperation {
  private static final Logger LOG = Logger.getInstance("#org.jetbrains.idea.perforce.perforce.CheckoutOperation");

  /**
   * A null project is passed to the base operation.
   */
  public CheckoutOperation() {
    this(null);
  }

  private CheckoutOperation(Project project) {
    // The title and message keys are handed to VcsOperation.
    super(project, "checkout.operation.title", "checkout.operation.message");
  }

  public CheckoutOperation(Project project, VirtualFile[] resources) {
    this(project, getFiles(resources));
  }

  /**
   * Marks the operation as valid offline, so it can be queued while disconnected.
   */
  public CheckoutOperation(Project project, File[] resources) {
    this(project);
    setAffectedFiles(resources);
    setValidOffline(true);
  }

  protected PlasticCommand createCommand() {
    // The command runs over the affected files with a null third argument, and is set to block
    // while it executes.
    PlasticCommand cmd = new PlasticCommand(3, getAffectedFiles(), null);
    cmd.setBlockExecution(true);

    return cmd;
  }

  public List<PlasticOfflineChange> getChanges(Project project) {
    ArrayList<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();

    for (File f : getAffectedFiles()) {
      String path = f.getPath();
      FilePath filePath = getFilePath(f);
      // The before-revision comes from the caching revision type, so it can later serve the
      // content saved before the checkout.
      ContentRevision beforeRevision = PlasticCachingContentRevision.createRevision(project, path, false, true);

      // load the content now so it is cached in the revision
      try {
        // A failed load is ignored and the change is still built, just without cached content.
        beforeRevision.getContent();
      } catch (VcsException e) {
      }

      ContentRevision afterRevision = CurrentContentRevision.create(filePath);
      VirtualFile vFile = filePath.getVirtualFile();
      // Files without a VirtualFile produce no change, so the list can be shorter than the
      // affected files.
      if (vFile != null) {
        changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(beforeRevision, afterRevision)));
      }
    }

    return changes;
  }

  public void prepareOffline() {
    for (File f : getAffectedFiles()) {
      VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(f);
      try {
        // Missing files and directories are skipped; only regular files have their content saved.
        if (vFile != null && !vFile.isDirectory()) {
          PlasticCachingContentRevision.saveCurrentContent(vFile);
        }
      } catch (Exception e) {
        // The first failure logs and returns, so later files are not saved and no read-only flags
        // are cleared.
        LOG.error(e);
        return;
      }
    }

    removeReadOnlyAttributes(getAffectedFiles());
  }

  private void removeReadOnlyAttributes(final File[] files) {
    // The flag change is queued to the event thread inside a write action, so it runs after
    // prepareOffline has returned.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            try {
              for (File f : files) {
                VirtualFile vFile = VcsUtil.getVirtualFile(f);
                if (vFile != null) {
                  // An IOException from any file ends the loop, leaving the remaining files
                  // unchanged.
                  ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
                }
              }
            }
            catch (IOException e) {
            }
          }
        });
      }
    });
  }

  public VcsOperation checkMerge(VcsOperation oldOp) {
    // When the earlier operation is an undo, this checkout is no longer valid offline and null is
    // returned; every other case uses the base merge logic.
    if (oldOp instanceof UndoChangesOperation) {
      setValidOffline(false);
      return null;
    }

    return super.checkMerge(oldOp);
  }
}
