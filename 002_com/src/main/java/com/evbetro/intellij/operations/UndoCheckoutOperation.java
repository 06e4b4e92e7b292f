/*
 * Queues command code 4 over the given files, sorted by path before they are stored. It is run as
 * a blocking command. getChanges gives no offline changes for it.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class UndoCheckoutOperation extends VcsOperation {
    public UndoCheckoutOperation() {
        this(null);
    }

    private UndoCheckoutOperation(Project ip_Project) {
        super(ip_Project);
        mInfiniteProgress = true;
        mTitleKeyForProgress = "unco.operation.title";
        mMessageKeyForProgress = "unco.operation.message";

    }

    public UndoCheckoutOperation(Project project, VirtualFile[] resources) {
        this(project);
        // Sorting happens on the VirtualFiles before they are converted to java.io.File, so the
        // affected files keep path order.
        setAffectedFiles(getFiles(ActionUtils.sortByPathFiles(resources)));
    }

    @Override
    protected PlasticCommand createCommand() {
        PlasticCommand cmd = new PlasticCommand(4,
                getAffectedFiles(), null);
        cmd.setBlockExecution(true);
        return cmd;
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        return null;
    }
}
