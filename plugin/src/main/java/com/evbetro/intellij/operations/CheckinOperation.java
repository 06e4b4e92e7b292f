/*
 * Describes a check-in of a set of files as a VCS operation that can be queued while offline.
 * createCommand builds the command carrying the comment and the forced flag, and getChanges
 * reports each affected file as an unchanged change. The package-private getters let
 * MoveRenameOperation rebuild a check-in over new paths with the same comment and flag.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckinOperation extends VcsOperation {

    private String mComments;
    private boolean mbForced;

    public CheckinOperation() {
        this(null);
    }

    private CheckinOperation(Project project) {
        super(project, "checkin.operation.title", "checkin.operation.message");
    }

    public CheckinOperation(Project project, File[] resources, String comments, boolean bForced) {
        this(project);
        setAffectedFiles(resources);
        setValidOffline(true);
        mComments = comments;
        mbForced = bForced;
    }


    @Override
    protected PlasticCommand createCommand() {
        // When forced, the "--nchk" option is passed; otherwise the parameter array is null.
        String[] parameters = mbForced ? new String[]{"--nchk"} : null;
        PlasticCommand cmd = new PlasticCommand(2, getAffectedFiles(), parameters);
        cmd.setComments(mComments);
        cmd.setBlockExecution(true);
        cmd.setCancelOnError(false);
        return cmd;
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        List<PlasticOfflineChange> changes = new ArrayList<>();
        for (File f : getAffectedFiles()) {
            FilePath filePath = getFilePath(f);
            ContentRevision beforeRevision = CurrentContentRevision.create(filePath);
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            // Files without a virtual file are skipped, so the list can be shorter than the
            // affected files. Before and after revisions are both the current content, so the
            // change carries no diff.
            if (filePath.getVirtualFile() != null) {
                changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED)));
            }
        }
        return changes;
    }

    String getComments() {
        return mComments;
    }

    boolean isForced() {
        return mbForced;
    }
}
