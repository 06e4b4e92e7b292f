package com.evbetro.intellij.ui.merge.actions;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.ui.ResolveDirectoryConflictDialog;
import com.evbetro.intellij.ui.merge.SolvedConflictsStorer;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;

import java.awt.Component;

/**
 * Asks how to resolve a directory conflict, records the answer as solved and has the controller
 * apply it.
 */
public class ResolveDirectoryConflictAction implements Runnable {
    private Component mParent;
    private DirectoryConflict mConflict;
    private MergeController mController;
    private SolvedConflictsStorer mSolvedConflicts;

    public ResolveDirectoryConflictAction(
            Component parent,
            DirectoryConflict conflict,
            MergeController controller,
            SolvedConflictsStorer solvedConflicts) {
        mParent = parent;
        mConflict = conflict;
        mController = controller;
        mSolvedConflicts = solvedConflicts;
    }

    @Override
    public void run() {
        // A solved conflict is no longer in the merge result, so it cannot be resolved again.
        if (mSolvedConflicts.exists(mConflict))
            return;

        ResolveDirectoryConflictDialog dialog = new ResolveDirectoryConflictDialog(mParent, mConflict);
        dialog.show();

        if (!dialog.isOK())
            return;

        // Recorded before the resolution starts, so the table rebuilt when it ends shows it as
        // solved.
        mSolvedConflicts.add(mConflict, dialog.getResolveInfo());
        mController.resolveConflict(mConflict, dialog.getResolveInfo());
    }
}
