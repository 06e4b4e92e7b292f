/*
 * Updates the selected files through UpdateCommand instead of a PlasticCommand, passing this
 * operation as its second argument. It then keeps the UpdateResult produced for callers to read
 * afterwards. getChanges() returns an empty array.
 */
package com.evbetro.intellij.operations;

import com.evbetro.plastic.commands.UpdateCommand;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class UpdateOperation extends VcsOperation
{
   public UpdateOperation()
   {
      this(null);
   }

   private UpdateOperation(Project project)
   {
      super(project,"update.operation.title", "update.operation.message");
   }

   public UpdateOperation(Project project, VirtualFile[] resources)
   {
      this(project, getFiles(resources));
   }

   private UpdateOperation(Project project, File[] resources)
   {
      this(project);
      setAffectedFiles(resources);
   }

   protected PlasticCommand createCommand()
   {
      // the update runs through UpdateCommand in internalExecute,
      // so the PlasticCommand datatype shall be null
      return null;
   }

   protected void internalExecute() throws PlasticException
   {
      UpdateCommand update = new UpdateCommand(getAffectedFiles(), this);
      update.execute();
      // Stays null until an execution completes. If execute throws, the assignment is skipped and
      // any earlier result remains.
      mUpdateResult = update.getUpdateResult();
   }

   private UpdateResult mUpdateResult;
   public UpdateResult getUpdateResult () {
      return mUpdateResult;
   }

   /**
    * An empty array, not null, so callers can iterate without a check.
    */
   public Change[] getChanges()
   {
      return new Change[0];
   }
}
