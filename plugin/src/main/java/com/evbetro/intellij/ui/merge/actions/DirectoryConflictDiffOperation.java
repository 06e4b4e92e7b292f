/*
 * run builds two texts and hands both to DiffTwoRevisionsOperation.showDiff. The source side is
 * fetched through getContent, with the merge source spec appended to the workspace path. The
 * workspace side is read straight from disk. Any failure is reported in an error dialog and is not
 * rethrown.
 */
package com.evbetro.intellij.ui.merge.actions;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.DiffTwoRevisionsOperation;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.openapi.ui.Messages;

import java.io.File;
import java.nio.file.Files;

/**
 * Shows the conflicting item as it is on the merge source beside the item in the workspace; a
 * workspace item that does not exist shows as empty.
 */
public class DirectoryConflictDiffOperation implements Runnable {
    private MergeController mController;
    private DirectoryConflict mConflict;

    public DirectoryConflictDiffOperation(MergeController controller, DirectoryConflict conflict) {
        mController = controller;
        mConflict = conflict;
    }

    @Override
    public void run() {
        String sourcePath = mConflict.getSourceOperation().getPath();
        // The workspace side uses the destination operation's path and the source side uses the
        // source operation's path; both are mapped through obtainWkPath.
        File workspaceFile = new File(mController.obtainWkPath(mConflict.getDestinationOperation().getPath()));

        try {
            // For example, workspace path /wk/a.txt and merge source br:/main/task ask for
            // /wk/a.txt#br:/main/task.
            String sourceText = DiffTwoRevisionsOperation.getContent(
                    mController.obtainWkPath(sourcePath) + "#" + mController.getMergeSourceSpec());
            // isFile is false for a directory or a missing path, so either shows as empty text;
            // the bytes are decoded with the platform default charset.
            String workspaceText = workspaceFile.isFile()
                    ? new String(Files.readAllBytes(workspaceFile.toPath())) : "";

            DiffTwoRevisionsOperation.showDiff(null, sourcePath,
                    mController.getMergeSourceSpec(), sourceText,
                    workspaceFile.getPath(), workspaceText);
        } catch (Exception ex) {
            // Every exception ends here, including IO errors while reading the workspace file, so
            // run never throws a checked exception.
            Messages.showErrorDialog(ex.getMessage(), Localization.bind("merge.title"));
        }
    }
}
