/*
 * Runs command code 4 on the selected files as a blocking call, with the files ordered by
 * ActionUtils.sortByPathFiles before being turned into File objects. It keeps no offline changes:
 * getChanges returns null.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class UndoCheckoutOperation extends VcsOperation
{
   public UndoCheckoutOperation()
   {
      this(null);
   }

   private UndoCheckoutOperation(Project project)
   {
      super(project,"unco.operation.title", "unco.operation.message");
   }

   public UndoCheckoutOperation(Project project, VirtualFile[] resources)
   {
      this(project);
      // Sorting happens before conversion, so the affected files keep that path order.
      setAffectedFiles(getFiles(ActionUtils.sortByPathFiles(resources)));
   }

   protected PlasticCommand createCommand()
   {
      PlasticCommand cmd = new PlasticCommand(4, getAffectedFiles(), null);
      cmd.setBlockExecution(true);
      return cmd;
   }

   @Override
   public List<PlasticOfflineChange> getChanges(Project project) {
      return null;
   }

}
