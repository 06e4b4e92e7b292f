/*
 * Represents one pending move or rename from one path to another: it builds the Plastic move
 * command, rebuilds the IDE changes that the move implies while offline, and folds itself into
 * earlier queued operations. getChanges first looks for an addition that has no before revision.
 * It checks the change list entry for the old path, then for the new path, then the change kept
 * from an earlier merged move. Only if none applies does it build a before/after change for the
 * move. mChange is state shared between the two halves: createRecentlyAddedChange sets it, and
 * checkMerge copies it from a preceding move so that chained moves keep the addition.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticCachingContentRevision;
import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.commands.MoveCommand;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveRenameOperation extends VcsOperation
{
   /**
    * The same resource key serves as both title and message. The move starts out valid offline,
    * and checkMerge may clear or restore that flag.
    */
   public MoveRenameOperation(Project project, String oldPath, String newPath){
       super(project,"move.operation.title", "move.operation.title");
       mOldPath = oldPath;
       mNewPath = newPath;
       setValidOffline(true);
   }

    /**
     * The command reads the paths when it is built, so after a chain merge the move starts from
     * the first source in the chain.
     */
    protected PlasticCommand createCommand(){
       MoveCommand moveCmd = new MoveCommand(mOldPath, mNewPath);
       return moveCmd.getCommand();
    }

    /**
     * Not final because merging with a preceding move replaces it with that move's source path.
     */
    private String mOldPath;
    private String getOldPath(){
        return mOldPath;
    }

    private void setOldPath(String oldPath){
        mOldPath = oldPath;
    }

    private String mNewPath;
    private String getNewPath(){
        return mNewPath;
    }

    /**
     * Null until createRecentlyAddedChange runs here, or until checkMerge copies the value from
     * the move this one absorbed.
     */
    private Change mChange = null;
    private Change getPreviousChange(){
        return mChange;
    }

    private void updatePreviousChange(Change previousChange){
        mChange = previousChange;
    }

    /**
     * Returns null, not an empty list, when nothing exists at the new path. A file gets a single
     * change. A directory also gets one change per versioned direct child file.
     */
    public List<PlasticOfflineChange> getChanges(Project project){
        ArrayList<PlasticOfflineChange> result = new ArrayList<>();

        VcsContextFactory factory = VcsContextFactory.getInstance();
        File beforeFile = new File(mOldPath);
        File afterFile = new File(mNewPath);

        FilePath beforePath = factory.createFilePathOn(beforeFile, beforeFile.isDirectory());
        FilePath afterPath = factory.createFilePathOn(afterFile, afterFile.isDirectory());

        // Both paths are queried because the change list may still hold the pending change under
        // the old path or already under the new one.
        Change beforeChange = ChangeListManager.getInstance(mProject).getChange(beforePath);
        Change afterChange = ChangeListManager.getInstance(mProject).getChange(afterPath);

        PlasticOfflineChange fromPrevious = createChangeFromPreviousChange(afterPath, beforeChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        fromPrevious = createChangeFromPreviousChange(afterPath, afterChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        // Third chance: for a chain such as add A, move A to B, move B to C, the addition is
        // carried here in mChange because neither path may still be in the change list.
        fromPrevious = createChangeFromPreviousChange(afterPath, mChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        if (beforeChange != null && beforeChange.getBeforeRevision() == null && afterPath.getVirtualFile() != null){
            // A recently added file got renamed: recreate its change on the new path
            result.add(createRecentlyAddedChange(afterPath));

            return result;
        }

        // There is no such file anymore...
        if (afterPath.getVirtualFile() == null){
            // Callers get null here, so they must not assume a list.
            return null;
        }

        // A directory's before revision is its current content at the old path. A file's comes
        // from PlasticCachingContentRevision, built from both paths.
        ContentRevision beforeRevision;
        if (afterFile.isDirectory()){
            beforeRevision = CurrentContentRevision.create(beforePath);
            // for a directory, add a change for each of its versioned child files
            for(VirtualFile child : afterPath.getVirtualFile().getChildren()){
                // Only direct child files are visited. Subdirectories are skipped without
                // recursion.
                if (child.isDirectory())
                    continue;

                PlasticOfflineChange change = createChangeForChild(child);
                if (change != null)
                    result.add(change);
            }
        } else
            beforeRevision = PlasticCachingContentRevision.create(project, beforePath, afterPath, false);

        ContentRevision afterRevision = CurrentContentRevision.create(afterPath);
        // A directory is reported as NOT_CHANGED. For a file, the two-argument Change constructor
        // derives the status from the two revisions.
        Change change = afterPath.isDirectory() ?
            new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED)
          : new Change(beforeRevision, afterRevision);
        result.add(new PlasticOfflineChange(afterPath.getVirtualFile(), change));
        return result;
    }

    /**
     * Yields an addition at filePath only when the change exists, has no before revision (it was
     * an added file) and something exists at filePath. Otherwise it returns null so the caller
     * tries the next source.
     */
    private PlasticOfflineChange createChangeFromPreviousChange(FilePath filePath, Change change){
        if (change == null) return null;

        if (change.getBeforeRevision() != null)
            return null;

        if (filePath.getVirtualFile() == null)
            return null;

        return createRecentlyAddedChange(filePath);
    }

    /**
     * Unversioned children give null. A versioned child with no pending change gets the same
     * current revision as both before and after, so it is listed with the moved directory but
     * shows no content difference.
     */
    @Nullable
    private PlasticOfflineChange createChangeForChild(VirtualFile child){
        if (ChangeListManager.getInstance(mProject).isUnversioned(child))
            return null;

        Change change = ChangeListManager.getInstance(mProject).getChange(child);
        if (change == null){
            ContentRevision current = CurrentContentRevision.create(VcsUtil.getFilePath(new File(child.getPath())));
            change = new Change(current, current);
        }

        return new PlasticOfflineChange(child, change);
    }

    /**
     * Overwrites mChange as a side effect, so a later call or a move that absorbs this one reuses
     * the same addition.
     */
    @NotNull
    private PlasticOfflineChange createRecentlyAddedChange(FilePath filePath) {
        ContentRevision afterRevision = CurrentContentRevision.create(filePath);
        mChange = new Change(null, afterRevision);
        return new PlasticOfflineChange(filePath.getVirtualFile(), mChange);
    }

    /**
     * Each branch builds a replacement for oldOp with the old path rewritten or removed. It
     * returns null where oldOp is absorbed or cancelled by this move, and defers to the base class
     * otherwise.
     */
    public VcsOperation checkMerge (VcsOperation oldOp){
        // Example: add [/a/x, /a/y] followed by move /a/x to /b/x gives add [/b/x, /a/y]. A match
        // also clears this move's offline validity.
        if (oldOp instanceof AddOperation){
            List<File> filesToAdd = new ArrayList<>();
            for (File addedFile : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(addedFile.getPath(), mOldPath)) {
                    setValidOffline(false);
                    filesToAdd.add(new File(mNewPath));
                }
                else
                    filesToAdd.add(addedFile);
            }
            return new AddOperation(mProject, filesToAdd.toArray(new File[0]));
        }

        // Only a check-in directory equal to the old path's parent is swapped for the new path's
        // parent. Example: check-in [/a] with move /a/x to /b/x gives check-in [/b], keeping the
        // comments and the forced flag.
        if (oldOp instanceof CheckinOperation){
            List<File> dirsToCheckin = new ArrayList<>();
            File oldFile = new File(mOldPath);
            File newFile = new File(mNewPath);
            for (File ciDir : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(ciDir.getPath(), oldFile.getParent()))
                    dirsToCheckin.add (new File(newFile.getParent()));
                else
                    dirsToCheckin.add(ciDir);
            }

            CheckinOperation oldCheckin = (CheckinOperation) oldOp;
            return new CheckinOperation(mProject, dirsToCheckin.toArray(new File[0]),
                    oldCheckin.getComments(), oldCheckin.isForced());
        }

        // The earlier move ended where this one starts, so the two form a chain.
        if ( (oldOp instanceof MoveRenameOperation) &&
                FileUtil.pathsEqual(((MoveRenameOperation)oldOp).getNewPath(), mOldPath)){

            // A round trip such as A to B then B to A cancels out: the move becomes invalid
            // offline and the earlier move is dropped.
            if (FileUtil.pathsEqual(((MoveRenameOperation)oldOp).getOldPath(), mNewPath)){
                setValidOffline(false);
                return null;
            }

            // Otherwise A to B followed by B to C becomes one move A to C, inheriting the earlier
            // move's recorded addition.
            setOldPath(((MoveRenameOperation)oldOp).getOldPath());
            updatePreviousChange(((MoveRenameOperation)oldOp).getPreviousChange());
            setValidOffline(true);
            return null;
        }

        if ((oldOp instanceof CheckoutOperation) || (oldOp instanceof UndoChangesOperation)) {
            boolean conflict = false;
            List<File> oldPaths = new ArrayList<>();

            // The old path is taken out of the checkout or undo list. If it is not in the list,
            // conflict stays false and the code falls through to the base merge.
            for (File f : oldOp.getAffectedFiles()){
                if (FileUtil.pathsEqual(f.getPath(), mOldPath))
                    conflict = true;
                else
                    oldPaths.add(f);
            }

            if (conflict){
                if (oldPaths.size() == 0)
                    return null;
                return createTypedOperation(oldOp, oldPaths.toArray(new File[0]));
            }
        }

        return super.checkMerge(oldOp);
    }


    /**
     * Rebuilds an operation of the same type as oldOp over the remaining paths. It returns null
     * for any other type, though it is only called for these two.
     */
    private VcsOperation createTypedOperation(VcsOperation oldOp, File[] paths){
        if (oldOp instanceof CheckoutOperation)
            return new CheckoutOperation(mProject, paths);

        if (oldOp instanceof UndoChangesOperation)
            return new UndoChangesOperation(mProject, paths);

        return null;
    }

}
