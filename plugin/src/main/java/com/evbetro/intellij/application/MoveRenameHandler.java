/*
 * Collects IDE moves and renames and replays them in Plastic SCM when execute runs. Entries that
 * move a workspace root are split off first and turned into a workspace move, followed by a
 * workspace reload. For the remaining entries, the old and new parent directories are gathered,
 * and any of them that are not controlled are added. Each entry then runs a move-rename operation
 * and has its destination marked dirty. The gathered directories are refreshed asynchronously at
 * the end, and a workspace move also marks the whole project dirty.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.PathComparator;
import com.evbetro.intellij.actions.utils.VirtualFileExplorer;
import com.evbetro.intellij.operations.AddOperation;
import com.evbetro.intellij.operations.MoveRenameOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commands.GetWorkspaceFromPathCommand;
import com.evbetro.plastic.commands.MoveWorkspaceCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoveRenameHandler extends BaseHandler {

  /**
   * Pending moves, in arrival order; processAnyWorkspaceMove reassigns this list, so later steps
   * only see entries that are not workspace roots.
   */
  private List<PlasticMovedFileInfo> mMovedFileInfos = new ArrayList<PlasticMovedFileInfo>();

  protected MoveRenameHandler(Project project) {
    super(project);
  }

  /**
   * newParentPath may use forward slashes; PlasticMovedFileInfo converts them to the platform
   * separator.
   */
  public void onFileRenamedOrMoved(File file, String newParentPath, String newName) {
      mMovedFileInfos.add(new PlasticMovedFileInfo(file, newParentPath, newName));
  }

  public void execute() throws VcsException {
    if (mMovedFileInfos.size() == 0)
      return;

    // Runs first so that workspace roots are removed from mMovedFileInfos and never go through a
    // regular move operation.
    boolean workspaceMoved = processAnyWorkspaceMove();

    Set<VirtualFile> operationDirectories = getDirectoriesAffectedByOperation();
    // Parent directories that are not controlled are added before any move runs.
    addPrivateDirectories(operationDirectories);

    PlasticProgressIndicator.setText("Moving files in Plastic SCM");

    for (PlasticMovedFileInfo info : mMovedFileInfos) {
      PlasticProgressIndicator.setText2(info.getOperationSource());
      processMoveOrRename(info);

      // Marks the destination dirty right after its own move, looking up the new path through
      // VcsUtil.
      setDirty(info.getOperationDestination());
    }

    refresh(operationDirectories);

    // After a workspace move, the whole project is marked dirty instead of single directories.
    if (workspaceMoved)
        VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
  }

  private boolean processAnyWorkspaceMove() throws VcsException {
    boolean workspaceMoved = false;

    // Entries that are not roots are copied into a new list. If a workspace move throws partway
    // through, the loop stops and mMovedFileInfos keeps every entry.
    List<PlasticMovedFileInfo> auxMovedFileInfos =
            new ArrayList<PlasticMovedFileInfo>();

    for (PlasticMovedFileInfo info : mMovedFileInfos) {
        if (info.isWorkspaceRoot()){
            processWorkspaceMove(info);
            workspaceMoved = true;
            continue;
        }

        auxMovedFileInfos.add(info);
    }

    mMovedFileInfos = auxMovedFileInfos;
    return workspaceMoved;
  }

  private void setDirty(String path) {
    setDirty(VcsUtil.getVirtualFile(path));
  }

  private void setDirty(VirtualFile vFile) {
    PlasticFile.setDirty(mProject, vFile);
  }

  private Set<VirtualFile> getDirectoriesAffectedByOperation() {
    // A HashSet keeps each parent only once, even when several entries share it.
    Set<VirtualFile> affectedDirectories = new HashSet<VirtualFile>();

    for (PlasticMovedFileInfo info : mMovedFileInfos) {
      VirtualFile oldParent = VirtualFileExplorer.getFromPath(info.mOldParentPath);

      affectedDirectories.add(oldParent);

      // The new parent is collected whenever it differs from the old one, also when the name
      // changes as well.
      if (!info.mOldParentPath.equals(info.mNewParentPath)) {
        VirtualFile newParent = VirtualFileExplorer.getFromPath(info.mNewParentPath);

        affectedDirectories.add(newParent);
      }
    }

    return affectedDirectories;
  }

  private void addPrivateDirectories(Set<VirtualFile> operationDirectories)
    throws VcsException {
    List<VirtualFile> directoriesToAdd = new ArrayList<VirtualFile>();

    for (VirtualFile operationDirectory : operationDirectories) {
      // Each affected directory is queried for its status, and those that are not controlled are
      // batched into a single AddOperation.
      FStat directoryStat = PlasticFile.create(operationDirectory).getFstat(mProject);

      if (!directoryStat.isControlled())
        directoriesToAdd.add(operationDirectory);
    }

    if (!directoriesToAdd.isEmpty()) {
      AddOperation addOperation = new AddOperation(
        mProject, directoriesToAdd.toArray(new VirtualFile[directoriesToAdd.size()]),
        false);
      addOperation.executeOrLog(mProject, true, false);
      addOperation.ShowErrorMessages();
    }
  }

  private void refresh(Set<VirtualFile> checkedOutDirs) {
    for (final VirtualFile vFile : checkedOutDirs) {
      // Each directory is set dirty from the callback of its asynchronous VFS refresh.
      VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
        public void run() {
          setDirty(vFile);
        }
      });
    }
  }

  private void processWorkspaceMove(PlasticMovedFileInfo info) throws VcsException {
      // Resolves the workspace from the old client path; a null result skips the entry without any
      // message.
      GetWorkspaceFromPathCommand gwp =
            new GetWorkspaceFromPathCommand(info.getOldFilePath());

      WorkspaceInfo wkInfo;

      try {
          wkInfo = gwp.execute();
      }
      catch (PlasticException ex) {
          // Plastic failures are wrapped in VcsException, which aborts execute before the
          // remaining entries are handled.
          throw new VcsException(ex);
      }

      if (wkInfo == null)
          return;

      MoveWorkspaceCommand mwk =
            new MoveWorkspaceCommand(wkInfo, info.getOperationDestination());

      try {
          mwk.execute();
      } catch (PlasticException ex) {
          throw new VcsException(ex);
      }

      // Workspaces are reloaded so that later lookups see the new client path.
      PlasticVcs.getInstance(mProject).reloadWorkspaces();

      VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
          @Override
          public void run() {
              // Cached fstat data is dropped and file statuses are recomputed once the VFS refresh
              // has finished.
              PlasticFile.invalidateFstat(mProject);
              FileStatusManager.getInstance(mProject).fileStatusesChanged();
          }
      });
  }

  private void processMoveOrRename(PlasticMovedFileInfo info) throws VcsException {
    MoveRenameOperation mv = new MoveRenameOperation(
        mProject, info.getOperationSource(), info.getOperationDestination());
    mv.executeOrLog(mProject, true, false);

    // Error messages are shown only when the operation reports errors.
    if (mv.hasErrors())
      mv.ShowErrorMessages();
  }

  private class PlasticMovedFileInfo {
    private String mOldParentPath;
    private String mNewParentPath;

    private String mOldName;
    private String mNewName;
    private String mOldFilePath;

    /**
     * getOperationType returns one of these two codes.
     */
    final static int RENAME_OPERATION = 0;
    final static int MOVE_OPERATION = 1;

    public PlasticMovedFileInfo(
            File file,
            String newParentPath,
            String newName) {
      mOldParentPath = file.getParent();
      mOldFilePath = file.getPath();

      mOldName = file.getName();

      // Only the new parent is normalized; for example, /a/b becomes \a\b on Windows, while
      // mOldParentPath keeps the form File.getParent gives.
      mNewParentPath = newParentPath.replace('/',File.separatorChar);
      mNewName = newName;
    }

    public String getOldParentPath() {
      return mOldParentPath;
    }

    public String getOldFilePath(){
      return mOldFilePath;
    }

    public String getNewParentPath() {
      return mNewParentPath;
    }

    public String getNewName() {
      return mNewName;
    }

    /**
     * An unchanged name means the entry only changes directory, so it is a move; any change of
     * name counts as a rename, even when the parent changes too.
     */
    public int getOperationType() {
      if (isSameName())
        return MOVE_OPERATION;

      return RENAME_OPERATION;
    }

    private boolean isSameName() {
      return getOldName().compareTo(getNewName()) == 0;
    }

    public String getOldName() {
      return mOldName;
    }

    public String getOperationSource() {
      return getOldFilePath();
    }

    public String getOperationDestination() {
      return getNewParentPath() + File.separatorChar + getNewName();
    }

    /**
     * Checks the local own workspaces, not the project workspace list; a null list counts as not a
     * root.
     */
    public boolean isWorkspaceRoot() {
        WorkspaceInfo[] workspaces =
                PlasticManager.getInstance(mProject).getLocalOwnWorkspaces();

        if (workspaces == null)
            return false;

        for (WorkspaceInfo workspace : workspaces){
            if (PathComparator.isSamePath(getOldFilePath(), workspace.getClientPath()))
                return true;
        }
        return false;
    }
  }
}
