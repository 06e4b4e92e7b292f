/*
 * Keeps a persisted, per-project list of operations that were requested while the Plastic VCS was
 * disabled. addToLog lets each new operation merge with, replace or remove older entries, then
 * appends it. replayLog works on a copy: it removes operations not marked valid offline, together
 * with their neighbours, runs the rest with progress, reports any errors together, and finally
 * empties the stored log.
 */
package com.evbetro.intellij.operations;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.util.xmlb.annotations.AbstractCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The state is saved in the project's workspace file under the name VcsOperationLog.
 */
@State(
        name = "VcsOperationLog",
        storages = @Storage("$WORKSPACE_FILE$")
)
public class VcsOperationLog implements PersistentStateComponent<VcsOperationLog.OperationList>
{
    public VcsOperationLog(Project aProject)
    {
        mProject = aProject;
    }

    public static class OperationList
    {
        /**
         * These subclasses are the element types the XML serializer maps for this list.
         */
        @AbstractCollection(
                elementTypes =
                        {
                                CheckoutOperation.class,
                                AddOperation.class,
                                CheckinOperation.class,
                                DeleteOperation.class,
                                MoveRenameOperation.class,
                                UndoChangesOperation.class
                        }
        )
        public List<VcsOperation> operations = new ArrayList<VcsOperation>();
    }

    public static VcsOperationLog getInstance(Project aProject)
    {
        return aProject.getService(VcsOperationLog.class);
    }

    @Override
    public OperationList getState()
    {
        // Returns the live object rather than a copy, so the saved state always matches the
        // current log.
        return mOperations;
    }

    @Override
    public void loadState(@NotNull OperationList aState)
    {
        mOperations = aState;
    }

    /**
     * Example: with [A, B] logged, if checkMerge(A) returns null, A is removed (with its
     * neighbours, depending on its type) and the index is moved back so that the entry now at A's
     * position is checked next.
     */
    public void addToLog(VcsOperation aOperation)
    {
        for (int i = 0; i < mOperations.operations.size(); i++)
        {
            VcsOperation oldOp = mOperations.operations.get(i);
            VcsOperation mergedOp = aOperation.checkMerge(oldOp);

            if (mergedOp == null)
            {
                // the next entry to check now sits at the returned index
                i = safeRemoveOperation(mOperations.operations, i) - 1;
            }
            else
            {
                mOperations.operations.set(i, mergedOp);
            }
        }

        aOperation.prepareOffline();
        mOperations.operations.add(aOperation);
    }

    /**
     * The following entry is removed first so that aIndex still points at op. After op is removed,
     * aIndex - 1 is the preceding entry. Example: in [A, B, C] with Delete B at index 1, C, then
     * B, then A are removed, leaving an empty list. A neighbour that does not exist is skipped.
     * Returns the index where the entry that followed the removed ones now sits.
     */
    private int safeRemoveOperation(List<VcsOperation> aList, int aIndex)
    {
        VcsOperation op = aList.get(aIndex);

        // these operations also drop the neighbouring entries logged with them
        if ((op instanceof AddOperation || op instanceof MoveRenameOperation || op instanceof DeleteOperation)
                && aIndex + 1 < aList.size())
        {
            aList.remove(aIndex + 1);
        }

        aList.remove(aIndex);

        if ((op instanceof MoveRenameOperation || op instanceof DeleteOperation) && aIndex > 0)
        {
            aList.remove(--aIndex);
        }
        return aIndex;
    }

    public void replayLog()
    {
        List<VcsException> exceptions = new ArrayList<VcsException>();
        // The copy lets invalid entries be removed here without changing the stored list before
        // replay.
        List<VcsOperation> pendingOperations = rebuildPendingOperations();

        try
        {
            boolean allOperationsAreValid = false;
            // Each pass removes at most one invalid entry with its neighbours, so the loop runs
            // until a full scan finds none.
            while (!allOperationsAreValid)
            {
                allOperationsAreValid = cleanInvalidOperations(pendingOperations);
            }

            for (VcsOperation op : pendingOperations)
            {
                // Replayed operations cannot be cancelled, and each one's errors are gathered for
                // a single report.
                op.executeWithProgress(false);
                exceptions.addAll(op.getAllErrors());
            }

            if (!exceptions.isEmpty())
            {
                AbstractVcsHelper.getInstance(mProject).showErrors(
                        exceptions, "Replaying offline operations");
            }
        }
        finally
        {
            // The log is emptied even if an operation throws, so the same entries are not replayed
            // again.
            mOperations.operations.clear();
        }
    }

    /**
     * Stops at the first invalid entry and returns false, because removing entries shifts the
     * indexes; an empty list returns true.
     */
    private boolean cleanInvalidOperations(List<VcsOperation> aOperations)
    {
        for (int index = 0; index < aOperations.size(); index++)
        {
            if (!aOperations.get(index).getValidOffline())
            {
                safeRemoveOperation(aOperations, index);
                return false;
            }
        }
        return true;
    }

    /**
     * Read-only snapshot, so callers cannot change the stored log through it.
     */
    public List<VcsOperation> getPendingOperations()
    {
        return Collections.unmodifiableList(
                rebuildPendingOperations());
    }

    private ArrayList<VcsOperation> rebuildPendingOperations()
    {
        return new ArrayList<VcsOperation>(mOperations.operations);
    }

    private OperationList mOperations = new OperationList();
    private Project mProject;
}
