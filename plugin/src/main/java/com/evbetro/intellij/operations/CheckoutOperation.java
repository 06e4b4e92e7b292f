/*
 * Queues a checkout of a set of files, either as a blocking command or held for later while
 * offline. Before going offline, prepareOffline snapshots the current content of each affected
 * non-directory file into the revision cache and then clears the read-only flags. getChanges later
 * pairs that cached content, as the before revision, with the file's content now on disk.
 * checkMerge drops this checkout when an earlier undo touches any of the same files.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Checkout of the affected files, allowed to be queued offline.
 */
public class CheckoutOperation extends VcsOperation {

    /**
     * Used only by prepareOffline, to log a failure to snapshot a file.
     */
    private static final Logger LOG = Logger.getInstance("#org.jetbrains.idea.perforce.perforce.CheckoutOperation");

    /**
     * Leaves the project null, sets no affected files and does not mark the operation valid
     * offline.
     */
    public CheckoutOperation() {
        this (null);
    }

    private CheckoutOperation(Project project) {
        super(project, "checkout.operation.title", "checkout.operation.message");
    }

    public CheckoutOperation(Project project, VirtualFile[] resources) {
        this(project, getFiles(resources));
    }

    /**
     * The other public constructors end here, so any operation built with files is marked valid
     * offline.
     */
    public CheckoutOperation(Project project, File[] resources) {
        this(project);
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand() {
        PlasticCommand cmd = new PlasticCommand(3, getAffectedFiles(), null);
        // Built as a blocking command, as the undo command in UndoChangesOperation also is.
        cmd.setBlockExecution(true);
        return cmd;
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        // The path string is passed as both path arguments of createRevision, so the before
        // revision reads whatever prepareOffline cached for that path.
        ArrayList<PlasticOfflineChange> changes = new ArrayList<>();
        for (File f : getAffectedFiles()) {
            String path = f.getPath();
            FilePath filePath = getFilePath(f);
            ContentRevision beforeRevision = PlasticCachingContentRevision.createRevision(project, path, false, path);
            // A load failure is ignored and the change is still reported.
            try { // load the content now, before the revision is handed out
                beforeRevision.getContent();
            } catch (VcsException e) { /*ignore*/ }
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            VirtualFile vFile = filePath.getVirtualFile();
            // The before content is loaded even when this check then skips the file, for example a
            // file removed since it was queued.
            if (vFile != null) {
                changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(beforeRevision, afterRevision)));
            }
        }
        return changes;
    }

    @Override
    public void prepareOffline() {
        // A file the local file system cannot find is skipped. The first exception logs and
        // returns, so no file gets its read-only flag cleared.
        for (File f : getAffectedFiles()) {
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(f);
            if (vFile != null) {
                try {
                    if (!vFile.isDirectory()) {
                        PlasticCachingContentRevision.saveCurrentContent(vFile);
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    return;
                }
            }
        }
        // Reached only when every snapshot succeeded. The flags are cleared later, not before this
        // method returns.
        removeReadOnlyAttributes(getAffectedFiles());
    }

    private void removeReadOnlyAttributes(final File[] files) {
        // Deferred with invokeLater and run inside a write action, because the platform requires
        // both for VirtualFile changes. An IOException stops the loop, so later files keep their
        // read-only flag.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    public void run() {
                        try {
                            for (File f : files) {
                                VirtualFile vFile = VcsUtil.getVirtualFile(f);
                                // Files with no VirtualFile are skipped without error.
                                if (vFile != null) {
                                    ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
                                }
                            }
                        }
                        catch(IOException e) {
                            // ignore
                        }
                    }
                });
            }
        });
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // Overlap is found by File.equals, so paths must match as given. For example, an earlier
        // undo of a and b against this checkout of b overlaps, and the whole checkout is dropped,
        // including files the undo did not cover.
        if (oldOp instanceof UndoChangesOperation && !Collections.disjoint(Arrays.asList(oldOp.getAffectedFiles()), Arrays.asList(getAffectedFiles()))) {
            setValidOffline(false);
            return null; // already merged by 'undo'
        }
        return super.checkMerge(oldOp);
    }

}
