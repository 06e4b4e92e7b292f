/*
 * Queues an undo of a set of files, allowed offline. It runs as a blocking command set not to
 * cancel on error. When merging with an earlier add, it removes the files being undone from that
 * add. getChanges describes each file that still exists as an unchanged entry marked invalid.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Undo of the affected files, allowed to be queued offline.
 */
public class UndoChangesOperation extends VcsOperation {

    /**
     * Leaves the project null and the operation not valid offline.
     */
    public UndoChangesOperation() {
        this (null);
    }

    private UndoChangesOperation(Project project) {
        super(project, "undo.operation.title", "undo.operation.message");
    }

    public UndoChangesOperation(Project project, VirtualFile[] resources) {
        this(project, getFiles(resources));
    }

    /**
     * The public constructors end here, so an undo built with files is marked valid offline.
     */
    public UndoChangesOperation(Project project, File[] resources) {
        this(project);
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand() {
        PlasticCommand cmd = new PlasticCommand(78, getAffectedFiles(), null);
        cmd.setBlockExecution(true);
        // Unlike the checkout command, this one is set not to cancel on error.
        cmd.setCancelOnError(false);
        return cmd;
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // Overlap is found by File.equals. Unlike CheckoutOperation's merge, this one never marks
        // itself invalid offline.
        if (oldOp instanceof AddOperation && !Collections.disjoint(Arrays.asList(oldOp.getAffectedFiles()), Arrays.asList(getAffectedFiles()))) {
            // undo will delete even recently added files; the other added files stay queued
            List<File> added = new ArrayList<>(Arrays.asList(oldOp.getAffectedFiles()));
            // For example, add {a, b} followed by undo {b} leaves an add of {a}. Undo {a, b}
            // leaves nothing, and null is returned.
            added.removeAll(Arrays.asList(getAffectedFiles()));
            return added.isEmpty() ? null : new AddOperation(mProject, added.toArray(new File[0]));
        }
        return super.checkMerge(oldOp);
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        // Files that have no VirtualFile yield null and are filtered out, so the list can be
        // shorter than the affected files.
        return Arrays.stream(getAffectedFiles())
                .map(this::buildPlasticOfflineChange)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private PlasticOfflineChange buildPlasticOfflineChange(File file) {
        FilePath filePath = getFilePath(file);
        VirtualFile vFile = filePath.getVirtualFile();
        if (vFile != null) {
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            // The change has no before revision and status NOT_CHANGED. It is marked invalid, so
            // it describes the file without standing as a pending edit.
            PlasticOfflineChange change = new PlasticOfflineChange(vFile, new Change(null, afterRevision, FileStatus.NOT_CHANGED));
            change.setValid(false);
            return change;
        }
        return null;
    }

}
