/*
 * Runs a Plastic add of a set of files, or queues it offline and then reports each queued file as
 * an added change. Every public constructor goes through the private project-only one, which sets
 * the title and message keys. The VirtualFile constructors convert their input with getFiles and
 * pass it to the File[] constructor, which sets the affected files and allows offline queueing;
 * they then set the recursive flag that createCommand reads.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Add of the affected files, allowed to be queued offline.
 */
public class AddOperation extends VcsOperation {

    private boolean mbRecursive;

    public AddOperation() {
        this (null);
    }

    private AddOperation(Project project) {
        super(project, "add.operation.title", "add.operation.message");
    }

    public AddOperation(Project project, VirtualFile[] resources) {
        this(project, resources, false);
    }

    /**
     * With bRecursive, the contents of the given directories are added as well.
     */
    public AddOperation(Project project, VirtualFile[] resources, boolean bRecursive) {
        this(project, getFiles(resources));
        // Set after the delegating call because this(...) must come first; createCommand reads the
        // flag only later, when the command is built.
        mbRecursive = bRecursive;
    }

    public AddOperation(Project project, File[] resources) {
        this(project);
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    @Override
    protected PlasticCommand createCommand() {
        // Without recursion the extra argument array is null, not empty; with it the only extra
        // argument is "-R".
        PlasticCommand cmd = new PlasticCommand(1, getAffectedFiles(), mbRecursive ? new String[] {"-R"} : null);
        cmd.setBlockExecution(true);
        return cmd;
    }

    /**
     * While offline, each queued file that still exists shows as added: a change with no before
     * revision.
     */
    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        List<PlasticOfflineChange> changes = new ArrayList<>();
        for (File f : getAffectedFiles()) {
            FilePath filePath = getFilePath(f);
            VirtualFile vFile = filePath.getVirtualFile();
            // Files with no virtual file, such as ones deleted after being queued, produce no
            // change.
            if (vFile != null) {
                changes.add(new PlasticOfflineChange(vFile, new Change(null, CurrentContentRevision.create(filePath))));
            }
        }
        return changes;
    }
}
