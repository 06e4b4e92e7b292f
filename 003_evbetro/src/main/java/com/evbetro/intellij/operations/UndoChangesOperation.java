/*
 * Undoes pending changes on a set of files through Plastic. Live execution runs two commands:
 * command code 3 on the affected files that still exist, collecting the ones that succeed, then
 * command code 4 on those plus every affected file. Offline, it reports each file that still
 * exists as an invalid NOT_CHANGED change. When merging, it removes its files from an earlier
 * queued add.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UndoChangesOperation extends VcsOperation
{
   /**
    * Leaves the project null and the affected files unset.
    */
   public UndoChangesOperation()
   {
      this(null);
   }

   private UndoChangesOperation(Project project)
   {
      super(project,"unc.operation.title", "unc.operation.message");
   }

   public UndoChangesOperation(Project project, VirtualFile[] resources)
   {
      this(project, getFiles(resources));
   }

   /**
    * The only constructor that sets the files, and it marks the operation valid offline.
    */
   public UndoChangesOperation(Project project, File[] resources)
   {
      this(project);
      setAffectedFiles(resources);
      setValidOffline(true);
   }

   /**
    * Command code 4 over all affected files, blocking, and continuing past per-file errors instead
    * of stopping.
    */
   protected PlasticCommand createCommand()
   {
      PlasticCommand cmd = new PlasticCommand(4, getAffectedFiles(), null);
      cmd.setBlockExecution(true);
      cmd.setCancelOnError(false);
      return cmd;
   }

   protected void internalExecute() throws PlasticException {
      // Files already gone from disk are kept out of the first command. The set also removes
      // duplicates.
      Set<File> filesExcludeDeleted = new HashSet<File>();
      for (File file : getAffectedFiles()) {
         if (file.exists()) {
            filesExcludeDeleted.add(file);
         }
      }

      // check out the existing files first, then undo the changes on all of them
      PlasticCommand coCmd = new PlasticCommand(3, filesExcludeDeleted.toArray(new File[0]), null);
      coCmd.setBlockExecution(true);
      coCmd.setCancelOnError(false);
      final Set<File> checkedOut = new HashSet<File>();
      // Forwards each result to this operation's own Success and Error, and records successes so
      // the second command covers them.
      coCmd.setNotifier(new INotifier() {
         public void StartWork (File path){}
         public void Success (File path, int returnValue){
            UndoChangesOperation.this.Success(path, returnValue);
            checkedOut.add(path);
         }
         public void Error (File path, PlasticException exception) { UndoChangesOperation.this.Error(path, exception); }
      });
      PlasticShell.execute(coCmd);

      // The second command runs on every affected file whatever the first step did, including
      // deleted files and those that failed. The set union keeps each file once.
      checkedOut.addAll(Arrays.asList(getAffectedFiles()));
      PlasticCommand uncoCommand = new PlasticCommand(4, checkedOut.toArray(new File[0]), null);
      uncoCommand.setBlockExecution(true);
      uncoCommand.setCancelOnError(false);
      uncoCommand.setNotifier(this);
      PlasticShell.execute(uncoCommand);
   }

   /**
    * Example: add [a, b] with undo [a] gives add [b], and undo [a, b] gives null. If the files do
    * not overlap, removeAll returns false and the base merge decides.
    */
   public VcsOperation checkMerge (VcsOperation oldOp){
      if (oldOp instanceof AddOperation){
         // a pending add loses the files undone here, and goes when none is left
         List<File> added = new ArrayList<File>(Arrays.asList(oldOp.getAffectedFiles()));
         if (added.removeAll(Arrays.asList(getAffectedFiles())))
            return added.isEmpty() ? null : new AddOperation(mProject, added.toArray(new File[0]));
      }

      return super.checkMerge(oldOp);
   }

   /**
    * Files with no virtual file are skipped, so the list may be empty but is never null.
    */
   public List<PlasticOfflineChange> getChanges(final Project project) {
      ArrayList<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();
      for (File f : getAffectedFiles()) {
         final FilePath filePath = getFilePath(f);
         ContentRevision afterRevision = CurrentContentRevision.create(filePath);
         final VirtualFile vFile = filePath.getVirtualFile();
         if (vFile!=null) {
           PlasticOfflineChange change = new PlasticOfflineChange(filePath.getVirtualFile(), new Change(null, afterRevision, FileStatus.NOT_CHANGED));
            change.setValid(false);
            changes.add(change);
         }
      }
      return changes;
   }
}
