/*
 * Represents a queued move or rename of one path to another. It runs as a MoveCommand and is
 * allowed while offline. getChanges turns the pending move into PlasticOfflineChange entries for
 * the IDE. When the moved element was itself added offline, it reports an addition. Otherwise it
 * pairs the old path's content with the current content at the new path. checkMerge folds this
 * move into an older queued operation: it rewrites paths in pending adds and checkins, chains or
 * cancels consecutive moves, and trims checkouts or undos that cover the moved source.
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

public class MoveRenameOperation extends VcsOperation {

    /**
     * Paths are kept as raw strings and only compared through FileUtil.pathsEqual, so separators
     * and case follow that utility's rules.
     */
    public MoveRenameOperation(Project ip_Project, String is_OldPath, String is_NewPath) {
        super(ip_Project);
        mOldPath = is_OldPath;
        mNewPath = is_NewPath;
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand() {
        MoveCommand moveCmd = new MoveCommand(mOldPath, mNewPath);
        return moveCmd.getCommand();
    }

    public String getOldPath() {
        return mOldPath;
    }

    /**
     * checkMerge uses this to stretch the move back to an older move's source, turning A→B plus
     * B→C into A→C.
     */
    public void setOldPath(String mOldPath) {
        this.mOldPath = mOldPath;
    }

    public String getNewPath() {
        return mNewPath;
    }

    private String mOldPath;
    private String mNewPath;


    /**
     * The change previously produced for this move, carried over when moves are merged.
     */
    private Change mChange = null;

    public Change getPreviousChange() {
        return mChange;
    }

    /**
     * Called during move chaining so an addition-shaped change from the older move is not lost.
     */
    public void updatePreviousChange(Change previousChange) {
        mChange = previousChange;
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        ArrayList<PlasticOfflineChange> result = new ArrayList<>();

        VcsContextFactory factory = VcsContextFactory.SERVICE.getInstance();
        File beforeFile = new File(mOldPath);
        File afterFile = new File(mNewPath);

        // The directory flag is read from disk when getChanges runs, not when the move was queued.
        FilePath beforePath = factory.createFilePathOn(beforeFile, beforeFile.isDirectory());
        FilePath afterPath = factory.createFilePathOn(afterFile, afterFile.isDirectory());


        // Existing IDE changes at both ends are looked up first, because an element added offline
        // has no versioned history to diff against.
        Change beforeChange = ChangeListManager.getInstance(mProject).getChange(beforePath);
        Change afterChange = ChangeListManager.getInstance(mProject).getChange(afterPath);

        //These are problematic cases, where we don't know the previous status of the elements

        PlasticOfflineChange fromPrevious = createChangeFromPreviousChange(afterPath, beforeChange);
        // The checks run in a fixed order: the change at the old path, then at the new path, then
        // the carried-over mChange. The first one that describes an addition wins.
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        fromPrevious = createChangeFromPreviousChange(afterPath, afterChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        fromPrevious = createChangeFromPreviousChange(afterPath, mChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }


        //This scenario happens when we've already moved a file that has been added offline
        if (beforeChange != null && beforeChange.getBeforeRevision() == null && afterPath.getVirtualFile() != null) {
            result.add(createRecentlyAddedChange(afterPath));
            return result;
        }

        // If the new path has no virtual file, the result is null rather than an empty list.
        if (afterPath.getVirtualFile() == null)
            return null;

        ContentRevision beforeRevision;
        // For a directory, the old path's current content is the before side, and each file inside
        // gets its own entry.
        if (afterFile.isDirectory()) {
            //For the directories, the "Before" is as is in the old path because all the children
            //will change with the move and have their "new" versions
            beforeRevision = CurrentContentRevision.create(beforePath);
            // Only direct children are visited; subdirectories and their contents are skipped
            // here.
            for (VirtualFile child : afterPath.getVirtualFile().getChildren()) {
                if (!child.isDirectory()) {
                    PlasticOfflineChange change = createChangeForChild(child);
                    if (change != null)
                        result.add(change);
                }
            }

        } else {
            // For a single file, the before side comes from PlasticCachingContentRevision, built
            // from both the old and new paths.
            beforeRevision = PlasticCachingContentRevision.create(
                    project, beforePath, afterPath, false);
        }

        ContentRevision afterRevision = CurrentContentRevision.create(afterPath);

        Change change;
        // A directory entry gets NOT_CHANGED so that only its children carry content changes. A
        // file leaves the status to Change's two-argument constructor.
        if (afterPath.isDirectory()) {
            change = new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED);
        } else {
            change = new Change(beforeRevision, afterRevision);
        }
        // The directory's own entry is appended after its children's entries.
        result.add(new PlasticOfflineChange(afterPath.getVirtualFile(), change));

        return result;
    }

    /**
     * Yields a result only for an addition, meaning a change with no before revision, whose target
     * exists in the virtual file system. For example, a file added offline and then moved gives a
     * change of null → current content at the new path.
     */
    private PlasticOfflineChange createChangeFromPreviousChange(FilePath filePath, Change change) {

        if (change == null)
            return null;

        if (change.getBeforeRevision() != null) {

            return null;
        }

        if (filePath.getVirtualFile() == null)
            return null;

        return createRecentlyAddedChange(filePath);
    }


    /**
     * Returns null for unversioned children. An existing IDE change is reused as is.
     */
    private PlasticOfflineChange createChangeForChild(VirtualFile child) {

        if (ChangeListManager.getInstance(mProject).isUnversioned(child))
            return null;

        Change change = ChangeListManager.getInstance(mProject).getChange(child);
        if (change == null) {
            ContentRevision current = CurrentContentRevision.create(
                    VcsUtil.getFilePath(new File(child.getPath())));
            // With no pending change, the same current revision is used on both sides, so the
            // child is listed with no content difference.
            change = new Change(current, current);
        }

        return new PlasticOfflineChange(child, change);
    }

    private PlasticOfflineChange createRecentlyAddedChange(FilePath filePath) {
        ContentRevision afterRevision = CurrentContentRevision.create(filePath);
        // Overwrites mChange, so later merges and calls report this addition again.
        mChange = new Change(null, afterRevision);
        return new PlasticOfflineChange(filePath.getVirtualFile(), mChange);
    }

    @Override
    public VcsOperation checkMerge(VcsOperation i_olderOp) {
        // Example: add [/a/x, /a/y] followed by move /a/x→/b/x becomes add [/b/x, /a/y]. The file
        // is then added at its final place, and this move is marked not valid offline.
        if (i_olderOp instanceof AddOperation) {
            List<File> filesToAdd = new ArrayList<>();
            for (File addedFile : i_olderOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(addedFile.getPath(), mOldPath)) {
                    setValidOffline(false);
                    filesToAdd.add(new File(mNewPath));
                } else {
                    filesToAdd.add(addedFile);
                }
            }

            // A new AddOperation is built even when no path matched; it then holds the same files
            // as the older one.
            return new AddOperation(mProject, filesToAdd.toArray(new File[filesToAdd.size()]));

        }

        if (i_olderOp instanceof CheckinOperation) {
            List<File> dirsToCheckin = new ArrayList<>();
            final File oldFile = new File(mOldPath);
            final File newFile = new File(mNewPath);

            for (File ciDir : i_olderOp.getAffectedFiles()) {

                // Only a checkin of the source's parent directory is rewritten. Example: checkin
                // [/a] plus move /a/x→/b/x gives checkin [/b].
                if (FileUtil.pathsEqual(ciDir.getPath(), oldFile.getParent())) {
                    //A pending checkin in the old parent folder is redirected to the new parent folder
                    dirsToCheckin.add(new File(newFile.getParent()));
                } else {
                    dirsToCheckin.add(ciDir);
                }
            }

            CheckinOperation oldCheckin = (CheckinOperation) i_olderOp;
            // Comments and the forced flag are copied from the older checkin unchanged.
            return new CheckinOperation(mProject, dirsToCheckin.toArray(new File[dirsToCheckin.size()]),
                    oldCheckin.getComments(), oldCheckin.isForced());
        }

        if (i_olderOp instanceof MoveRenameOperation) {
            MoveRenameOperation moveOp = ((MoveRenameOperation) i_olderOp);
            // Matches a chain where the older move ended where this one starts.
            if (FileUtil.pathsEqual(moveOp.getNewPath(), mOldPath)) {
                //Moving back to the original location cancels both moves
                if (FileUtil.pathsEqual(moveOp.getOldPath(), mNewPath)) {
                    // A→B followed by B→A: this move is marked not valid offline and null is
                    // returned.
                    setValidOffline(false);
                    return null;
                }

                // A→B followed by B→C: this move becomes A→C, keeps the older move's previous
                // change, and stays valid offline.
                setOldPath(moveOp.getOldPath());
                updatePreviousChange(moveOp.getPreviousChange());
                setValidOffline(true);
                return null;
            }
        }

        // If the older checkout or undo covers this move's source, that file is removed from it.
        // If nothing is left, null is returned; otherwise an operation of the same type holds the
        // rest.
        if (i_olderOp instanceof CheckoutOperation || i_olderOp instanceof UndoChangesOperation) {
            boolean conflict = false;
            List<File> oldPaths = new ArrayList<>();

            for (File f : i_olderOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(f.getPath(), mOldPath)) {
                    conflict = true;
                } else {
                    oldPaths.add(f);
                }
            }
            if (conflict) {
                if (oldPaths.size() == 0) {
                    return null;
                }

                return createTypedOperation(i_olderOp, oldPaths.toArray(new File[oldPaths.size()]));
            }

        }

        // Older operations that match no case above, including moves that do not chain, are left
        // to VcsOperation.
        return super.checkMerge(i_olderOp);
    }


    /**
     * Creates a new operation of the same type as the given one to resolve an operation
     * conflict
     *
     * @param i_olderOperation the older operation in a conflict
     * @param i_Files          the new lists of affected files by the operation
     * @return a new operation of the same type with the files that hadn't been affected yet
     */
    private VcsOperation createTypedOperation(VcsOperation i_olderOperation, File[] i_Files) {
        // Only checkout and undo-changes types are handled; any other type gives null.
        if (i_olderOperation instanceof CheckoutOperation) {
            return new CheckoutOperation(mProject, i_Files);
        } else if (i_olderOperation instanceof UndoChangesOperation) {
            return new UndoChangesOperation(mProject, i_Files);
        }
        return null;

    }
}
