/*
 * Represents a move or rename between two paths as a VCS operation that can be queued offline.
 * createCommand turns the paths into a move command. getChanges tells the IDE how the moved item
 * should appear, preferring an 'added' view when the item was newly added. checkMerge folds an
 * earlier add, check-in, move, checkout or undo into this operation or rewrites it. mChange keeps
 * the last 'added' change built here, so a later chained move can inherit it.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.intellij.application.changes.PlasticCachingContentRevision;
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

public class MoveRenameOperation extends VcsOperation {

    private String mOldPath;
    private String mNewPath;

    public MoveRenameOperation()
    {
        this( null, null, null );
    }

    public MoveRenameOperation(Project project, String oldPath, String newPath) {
        super(project, "move.operation.title", "move.operation.title");
        mOldPath = oldPath;
        mNewPath = newPath;
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand()
    {
        MoveCommand moveCmd = new MoveCommand(mOldPath, mNewPath);
        return moveCmd.getCommand();
    }

    private String getOldPath(){
        return mOldPath;
    }

    private void setOldPath(String oldPath){
        mOldPath = oldPath;
    }

    private String getNewPath(){
        return mNewPath;
    }

    /**
     * Set by createRecentlyAddedChange and copied across by checkMerge when two moves chain, so an
     * item added before its first move still shows as added after the second.
     */
    private Change mChange = null;
    private Change getPreviousChange() {
        return mChange;
    }


    private void updatePreviousChange(Change previousChange) {
        mChange = previousChange;
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        ArrayList<PlasticOfflineChange> result = new ArrayList<PlasticOfflineChange>();
        final VcsContextFactory factory = VcsContextFactory.getInstance();
        final File beforeFile = new File(mOldPath);
        final File afterFile = new File(mNewPath);
        FilePath beforePath = factory.createFilePathOn(beforeFile, beforeFile.isDirectory());
        FilePath afterPath = factory.createFilePathOn(afterFile, afterFile.isDirectory());
        // These are the changes the IDE already records for the source and the destination. A
        // change whose before revision is null means the item was added and not yet checked in.
        Change beforeChange = ChangeListManager.getInstance(mProject).getChange(beforePath);
        Change afterChange = ChangeListManager.getInstance(mProject).getChange(afterPath);
        PlasticOfflineChange fromPrevious = createChangeFromPreviousChange(afterPath, beforeChange);
        if (fromPrevious != null) { // previous was rename. its 'after' stayed in change list
            result.add(fromPrevious);
            return result;
        }
        fromPrevious = createChangeFromPreviousChange(afterPath, afterChange);
        if (fromPrevious != null) { // filestatus.added
            result.add(fromPrevious);
            return result;
        }
        // The change inherited from a chained earlier move covers the 'added' case when the change
        // list records nothing for either path.
        fromPrevious = createChangeFromPreviousChange(afterPath, getPreviousChange());
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }
        if (beforeChange != null && beforeChange.getBeforeRevision() == null && afterPath.getVirtualFile() != null) {
            // build an 'added' change
            result.add(createRecentlyAddedChange(afterPath));
            return result;
        }
        // With no virtual file at the destination, this returns null rather than an empty list, so
        // callers must handle null.
        if (afterPath.getVirtualFile() == null) {
            return null;
        }
        ContentRevision beforeRevision;
        // For a directory, each direct file child that is versioned gets its own change.
        // Subdirectories are skipped, not recursed into.
        if (afterFile.isDirectory()) {
            beforeRevision = CurrentContentRevision.create(beforePath);
            for (VirtualFile child : afterPath.getVirtualFile().getChildren()) {
                if (child.isDirectory()) {
                    continue;
                }
                PlasticOfflineChange change = createChangeForChild(child);
                if (change != null) {
                    result.add(change);
                }
            }
        } else {
            beforeRevision = PlasticCachingContentRevision.create(project, beforePath, afterPath);
        }
        ContentRevision afterRevision = CurrentContentRevision.create(afterPath);
        Change change;
        // A directory is reported as NOT_CHANGED. A file uses the two-revision Change constructor,
        // which derives the status from the revisions.
        if (afterPath.isDirectory()) {
            change = new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED);
        } else {
            change = new Change(beforeRevision, afterRevision);
        }
        result.add(new PlasticOfflineChange(afterPath.getVirtualFile(), change));
        return result;

    }

    /**
     * Gives an 'added' change only when change exists, has no before revision, and the path has a
     * virtual file. Otherwise it returns null, so the caller tries its next source.
     */
    private PlasticOfflineChange createChangeFromPreviousChange(FilePath filePath, Change change) {
        if (change == null) {
            return null;
        }
        if (change.getBeforeRevision() != null) {
            return null;
        }
        if (filePath.getVirtualFile() == null) {
            return null;
        }
        return createRecentlyAddedChange(filePath);
    }

    @Nullable
    private PlasticOfflineChange createChangeForChild(VirtualFile child) {
        // Unversioned children are left out. A versioned child with no recorded change gets one
        // whose before and after are both its current content.
        if (ChangeListManager.getInstance(mProject).isUnversioned(child)){
            return null;
        }
        Change change = ChangeListManager.getInstance(mProject).getChange(child);
        if (change == null) {
            ContentRevision current = CurrentContentRevision.create(VcsUtil.getFilePath(new File(child.getPath())));
            change = new Change(current, current);
        }
        return new PlasticOfflineChange(child, change);
    }

    @NotNull private PlasticOfflineChange createRecentlyAddedChange(FilePath filePath) {
        ContentRevision afterRevision = CurrentContentRevision.create(filePath);
        // Recording the change in mChange lets a later move merged with this one reuse it.
        mChange = new Change(null, afterRevision);
        return new PlasticOfflineChange(filePath.getVirtualFile(), mChange);
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {

        // Add then move: the add is rewritten to target the new path. For example, add [/a/x,
        // /a/y] followed by a move of /a/x to /b/x returns add [/b/x, /a/y], and this move is
        // marked not valid offline.
        if (oldOp instanceof AddOperation) {
            List<File> filesToAdd = new ArrayList<>();
            for(File addedFile : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(addedFile.getPath(), mOldPath)) {
                    setValidOffline(false); // don't merge
                    filesToAdd.add(new File(mNewPath));
                } else {
                    filesToAdd.add(addedFile);
                }
            }
            return new AddOperation(mProject, filesToAdd.toArray(new File[0]));
        }

        // Check-in then move: a check-in entry equal to the source's parent directory is replaced
        // by the destination's parent. For example, a check-in of /a followed by a move of /a/x to
        // /b/x becomes a check-in of /b, with the same comment and forced flag.
        if (oldOp instanceof CheckinOperation)
        {
            List<File> dirsToCheckin = new ArrayList<File>();
            File oldFile = new File(mOldPath);
            File newFile = new File(mNewPath);
            for(File ciDir : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(ciDir.getPath(), oldFile.getParent())) {
                    dirsToCheckin.add(new File(newFile.getParent()));
                } else {
                    dirsToCheckin.add(ciDir);
                }
            }
            CheckinOperation oldCheckin = (CheckinOperation)oldOp;
            return new CheckinOperation(mProject, dirsToCheckin.toArray(new File[0]),
                    oldCheckin.getComments(), oldCheckin.isForced());
        }

        if (oldOp instanceof MoveRenameOperation) {
            MoveRenameOperation moveOp = (MoveRenameOperation)oldOp;
            // Chained moves: if the earlier move ended where this one starts, as in /a to /b then
            // /b to /c, this move takes /a as its source and inherits the earlier 'added' change.
            // The result is one move from /a to /c, and the earlier move is reported finished.
            if (FileUtil.pathsEqual(moveOp.getNewPath(), mOldPath)) {
                // For /a to /b then /b to /a, null is returned and this move is marked not valid
                // offline.
                if (FileUtil.pathsEqual(moveOp.getOldPath(), mNewPath)) { // filename changed back to its initial value
                    setValidOffline(false); // don't merge
                    return null;
                }
                setOldPath(moveOp.getOldPath());
                updatePreviousChange(moveOp.getPreviousChange());
                setValidOffline(true);
                return null; // report the old move to be already finished
            }
        }

        // A checkout or undo that names the source path loses that path. If no paths remain the
        // result is null; otherwise it is an operation of the same type over the rest. Without a
        // match, or for any other type, the base class decides.
        if (oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation) {
            boolean conflict = false;
            List<File> oldPaths = new ArrayList<File>();
            for (File f : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(f.getPath(), mOldPath)) {
                    conflict = true;
                } else {
                    oldPaths.add(f);
                }
            }
            if (conflict) {
                return (oldPaths.size() == 0) ? null : createTypedOperation(oldOp, oldPaths.toArray(new File[0]));
            }
        }

        return super.checkMerge(oldOp);
    }

    private VcsOperation createTypedOperation(VcsOperation oldOp, File[] paths) {
        if (oldOp instanceof CheckoutOperation) {
            return new CheckoutOperation(mProject, paths);
        }
        else if (oldOp instanceof UndoChangesOperation) {
            return new UndoChangesOperation(mProject, paths);
        }
        return null; // never
    }

}
