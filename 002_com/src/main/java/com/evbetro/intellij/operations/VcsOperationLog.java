/*
 * Keeps, per project, the VcsOperations issued while Plastic is disabled, saved in the workspace
 * file as a PersistentStateComponent, and replays them on request. addToLog first lets the new
 * operation merge with or remove each queued entry, then appends it after prepareOffline.
 * replayLog works on a copy of the list and keeps dropping entries whose getValidOffline is false.
 * It then runs the rest in order with progress, shows the collected errors, and empties the stored
 * log even if replay throws.
 */
package com.evbetro.intellij.operations;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.util.xmlb.annotations.AbstractCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@State(
  name = "VcsOperationLog",
  storages = { @Storage(
    id ="vcslog",
    file = "$WORKSPACE_FILE$")}
)

public class VcsOperationLog
  implements PersistentStateComponent<VcsOperationLog.OperationList>
{  
  private Project mProject;  

  public VcsOperationLog(Project project)
  {
    mProject = project;
  }
  public static class OperationList
  {
    /**
     * Only these operation types can be read back from the stored state, so any new queued
     * operation type has to be listed here.
     */
    @AbstractCollection(elementTypes = {
      CheckoutOperation.class,
      AddOperation.class,
      CheckinOperation.class,
      DeleteOperation.class,
      MoveRenameOperation.class,
      UndoChangesOperation.class
    })
    public List<VcsOperation> operations = new ArrayList<VcsOperation>();
  }

  private OperationList mOperations = new OperationList();

  // Returns the live object rather than a copy, so entries added later by addToLog are part of
  // what gets saved.
  public OperationList getState()
  {
    return mOperations;
  }

  public void loadState(OperationList state)
  {
    mOperations = state;
  }
  public static VcsOperationLog getInstance(Project project)
  {
    return ServiceManager.getService(project, VcsOperationLog.class);
  }

  // Example: with log [A, B] and new C, if C.checkMerge(A) returns null and A is a plain checkout,
  // A is removed and i becomes -1. The loop then continues at index 0, which is now B. A non-null
  // result replaces the entry in place.
  public void addToLog(VcsOperation vcsOperation)
  {
    for (int i = 0; i < mOperations.operations.size(); i++)
    {
      VcsOperation oldOp = mOperations.operations.get(i);
      VcsOperation mergedOp = vcsOperation.checkMerge(oldOp);
      if (mergedOp == null)
        i = safeRemoveOperation(mOperations.operations, i) - 1; // the next entry now sits there
      else 
        mOperations.operations.set(i, mergedOp);
    }

    vcsOperation.prepareOffline();
    mOperations.operations.add(vcsOperation);
  }

  // The entry after the removed one goes first, so the given index still points at the same
  // operation. Then the entry before it goes, for a move or a delete. A neighbour that does not
  // exist is skipped. Returns the index where the entry that followed the removed ones now sits.
  private int safeRemoveOperation(List<VcsOperation> operations, int index)
  {
    VcsOperation op = operations.get(index);

    if ((op instanceof AddOperation || op instanceof MoveRenameOperation
      || op instanceof DeleteOperation) && index + 1 < operations.size())
      operations.remove(index + 1);

    operations.remove(index);

    if ((op instanceof MoveRenameOperation || op instanceof DeleteOperation) && index > 0)
      operations.remove(--index);
    return index;
  }
 
  public void replayLog()
  {
    List<VcsException> exceptions = new ArrayList<VcsException>();

    List<VcsOperation> pendingOperations = rebuildPendingOperations();

    try
    {
      boolean allOperationsAreValid = false;

      // Each pass removes one invalid entry with its neighbours and restarts the scan, because
      // removal shifts indices; the loop ends after a full pass finds nothing to drop.
      while(!allOperationsAreValid)
         allOperationsAreValid = cleanInvalidOperations(pendingOperations);

      for (VcsOperation op : pendingOperations)
      {
        op.executeWithProgress(false);
        exceptions.addAll(op.getAllErrors());
      }

      if (!exceptions.isEmpty())
        AbstractVcsHelper.getInstance(mProject).showErrors(
          exceptions, "Replaying offline operations");
    }
    finally
    {
      // Runs whether or not the replay finished, so the stored log is emptied either way.
      mOperations.operations.clear();
    }
  }

  private boolean cleanInvalidOperations(List<VcsOperation> pendingOperations)
  {
    for (int i = 0; i < pendingOperations.size(); i ++)
    {
      if (!pendingOperations.get(i).getValidOffline())
      {
        safeRemoveOperation(pendingOperations, i);
        return false;
      }
    }

    return true;
  }

  // Returns a read-only copy, so later calls to addToLog do not show through in what callers hold.
  public List<VcsOperation> getPendingOperations()
  {
    return Collections.unmodifiableList(rebuildPendingOperations());
  }

  // Copies only the list: the operation objects are the same ones, and replay can drop entries
  // without touching the stored state until the final clear.
  private ArrayList<VcsOperation> rebuildPendingOperations()
  {
    ArrayList<VcsOperation> operations = new ArrayList<VcsOperation>();

    for (VcsOperation op : mOperations.operations)
      operations.add(op);

    return operations;
  }
}
