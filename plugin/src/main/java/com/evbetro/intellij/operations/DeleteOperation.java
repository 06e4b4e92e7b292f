/*
 * Queues the removal of one path, allowed offline. When merging with an earlier add, checkout or
 * undo, it removes that path from the earlier operation's files and rebuilds that operation from
 * the files left. An earlier add of the same path cancels this delete for offline use.
 */
package com.evbetro.intellij.operations;

import com.evbetro.plastic.commands.RemoveCommand;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Removal of a single path, allowed to be queued offline.
 */
public class DeleteOperation extends VcsOperation {

    /**
     * Compared to other operations' files with FileUtil.pathsEqual rather than File.equals.
     */
    private String mPath;

    public DeleteOperation()
    {
        this( null, null );
    }

    /**
     * The path is kept only in mPath. It is not set as an affected file.
     */
    public DeleteOperation(Project project, String path){
        super(project, "delete.operation.title", "delete.operation.message");
        setValidOffline(true);
        mPath = path;
    }

    @Override
    protected PlasticCommand createCommand()
    {
        RemoveCommand removeCmd = new RemoveCommand(mPath, false);
        return removeCmd.getCommand();
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // For example, add {a, b} followed by delete a marks this delete not valid offline and
        // returns an add of {b}. Add {a} alone returns null.
        if (oldOp instanceof AddOperation) {
            List<File> oldPaths = new ArrayList<>();
            for(File affectedFile : oldOp.getAffectedFiles()) {
                if( FileUtil.pathsEqual( affectedFile.getPath(), mPath ) ) {
                    setValidOffline(false);
                } else {
                    oldPaths.add(affectedFile);
                }
            }
            if (oldPaths.size() == 0) return null;
            return new AddOperation(mProject, oldPaths.toArray(new File[0]));
        }
        else if (oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation) {
            List<File> oldPaths = new ArrayList<>();
            for (File f : oldOp.getAffectedFiles()) {
                if (!FileUtil.pathsEqual(f.getPath(), mPath)) {
                    oldPaths.add(f);
                }
            }
            return (oldPaths.size() > 0) ? createTypedOperation(oldOp, oldPaths.toArray(new File[0])) : null;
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
        // Reached only if a type other than those checked above is passed.
        return null; // never
    }

}
