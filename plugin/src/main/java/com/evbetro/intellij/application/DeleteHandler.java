/*
 * Collects files deleted in the IDE and removes them from Plastic SCM when execute runs.
 * processFile queues each file, unless its path matches a workspace root of the project, in which
 * case it shows a warning instead. execute first checks out every checked-in parent directory of
 * the queued files. It then runs one delete operation per queued file, updating the progress text,
 * and finally marks each checked-out parent dirty after an asynchronous refresh.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.MessageManager;
import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.actions.utils.VirtualFileExplorer;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.CheckoutOperation;
import com.evbetro.intellij.operations.DeleteOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteHandler extends BaseHandler {

  /**
   * Files queued by processFile, in arrival order; execute walks this list twice, once for parent
   * checkouts and once for the deletions.
   */
  private ArrayList<DeletedFileInfo> mDeletedFileInfos =
          new ArrayList<DeletedFileInfo>();

  protected DeleteHandler(Project project) {
    super(project);
  }

  protected void processFile(File file) {
      DeletedFileInfo info = new DeletedFileInfo(file);

      // A workspace root is never queued, so deleting one only brings up the warning and produces
      // no Plastic delete.
      if (info.isWorkspaceRoot()){
          showDeleteWorkspaceWarning();
          return;
      }

      mDeletedFileInfos.add(info);
  }

  private void showDeleteWorkspaceWarning(){
      // The dialog is wrapped in a Runnable and handed to MessageManager instead of being shown
      // directly.
      Runnable runnable = new Runnable(){
         @Override
         public void run(){
             Messages.showWarningDialog(
                     mProject,
                     Localization.bind("delete.workspace"),
                     Localization.bind("dialog.title.plastic"));
         }
      };

      MessageManager.runShowAction(runnable);
  }

  public void execute() throws VcsException {
    // An empty queue means no checkouts, no deletions and no refreshes.
    if (mDeletedFileInfos.size() == 0)
      return;

    ArrayList<VirtualFile> checkedOutDirs = new ArrayList<VirtualFile>();
    // Parents are checked out before any delete. checkedOutDirs is filled here as an output list
    // and later decides which directories get refreshed.
    performCheckouts(checkedOutDirs);

    PlasticProgressIndicator.setText("Deleting files in Plastic SCM");

    for (DeletedFileInfo info : mDeletedFileInfos) {
      PlasticProgressIndicator.setText2(info.getFullPath());
      processDelete(info);
    }

    refresh(checkedOutDirs);
  }

  private void performCheckouts(ArrayList<VirtualFile> checkedOutDirs)
    throws VcsException {
    ArrayList<VirtualFile> dirsToCheckout = new ArrayList<VirtualFile>();

    for (DeletedFileInfo info : mDeletedFileInfos) {
        // The parent is looked up per file, so files sharing a directory resolve to the same
        // parent; the contains checks keep each directory only once in each list.
        VirtualFile parent = VirtualFileExplorer.getFromPath(info.getParentPath());

        FStat parentFsStat = PlasticFile.create(parent).getFstat(mProject);

        // A parent whose status is neither checked in nor checked out is not checked out and is
        // not refreshed either.
        if (parentFsStat.isCheckedIn() && !dirsToCheckout.contains(parent))
            dirsToCheckout.add(parent);

        if (parentFsStat.isCheckedOut() && !checkedOutDirs.contains(parent)){
            checkedOutDirs.add(parent);
        }
    }

    // One CheckoutOperation covers every directory that needs it, and its error messages are shown
    // right after it runs.
    if (dirsToCheckout.size() > 0) {
      CheckoutOperation co = new CheckoutOperation(
        mProject, dirsToCheckout.toArray(new VirtualFile[dirsToCheckout.size()]));
      co.executeOrLog(mProject, true, false);
      co.ShowErrorMessages();
    }

    // Directories checked out just now join the ones that were already checked out, so the refresh
    // covers both groups.
    checkedOutDirs.addAll(dirsToCheckout);
  }

  private void processDelete(DeletedFileInfo info) throws VcsException {
    // Each file gets its own DeleteOperation, keyed by its full path.
    DeleteOperation delete = new DeleteOperation(
            mProject, info.getFullPath());
    delete.executeOrLog(mProject, true, false);
    delete.ShowErrorMessages();
  }

  private void refresh(ArrayList<VirtualFile> checkedOutDirs) {
    for (final VirtualFile vFile : checkedOutDirs)
      VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
        public void run() {
          PlasticFile.setDirty(mProject, vFile);
        }
      });
  }

  /**
   * Records a deleted file's full path and parent path at the moment it is queued; File.getParent
   * yields null for a path with no parent part.
   */
  private class DeletedFileInfo {
    private String mParentPath;
    private String mFullPath;

    public DeletedFileInfo(File file) {
      mParentPath = file.getParent();
      mFullPath = file.getPath();
    }

    public String getParentPath() {
      return mParentPath;
    }

    public String getFullPath() {
      return mFullPath;
    }

    /**
     * Compares the full path with the client path of every workspace of the project; a null
     * workspace list counts as not a root.
     */
    public boolean isWorkspaceRoot() {
        List<WorkspaceInfo> workspaces =
                PlasticManager.getInstance(mProject).getWorkspacesForProject();

        if (workspaces == null)
            return false;

        for (WorkspaceInfo workspace : workspaces){
            if (PathComparator.isSamePath(getFullPath(), workspace.getClientPath()))
                return true;
        }
        return false;
    }
  }
}
