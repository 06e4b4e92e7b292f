/*
 * Base for Plastic actions that work on the selected files. The selection is first checked to be
 * under the Plastic VCS. It is then processed in a transaction that saves all documents, requires
 * at least one workspace, runs the subclass's performAction, refreshes the files it collected and
 * marks the selection dirty so statuses are recomputed. performUpdate applies the same checks to
 * decide whether the action is enabled, and isEnabled is the last hook a subclass can override. A
 * VcsException is shown in an error dialog, while a CancelOperationException ends the action
 * silently.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.CancelOperationException;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.local.LocalFileSystemBase;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionBaseFile extends AnAction
{
	/**
	 * Subclasses do the work here and append to filesToRefresh every file whose disk state they
	 * change. Those files are refreshed in the local file system only if this method returns
	 * without throwing.
	 */
	protected abstract void performAction(@NotNull VirtualFile vFiles[], @NotNull Project project, @NotNull List<VirtualFile> filesToRefresh)		  
		throws VcsException;
   
	//
	// AnAction methods
	//
   
	public void actionPerformed(@NotNull AnActionEvent event)
	{
		Project project = getProject(event);
		VirtualFile vFiles[] = getVFiles(event);
		// A null selection skips the VCS check but still reaches processFiles, where only the
		// workspace check can have an effect.
		if(vFiles != null)
		{
			ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
			if(!manager.checkAllFilesAreUnder(PlasticVcs.getInstance(project), vFiles))
				return;
		}
		processFiles(project, vFiles);		
	}
	
	public void processFiles(@NotNull final Project project, @Nullable final VirtualFile vFiles[])
	{	
		// The work is submitted through TransactionGuard instead of running inline, so
		// doProcessFiles runs inside a transaction for the project.
		TransactionGuard.submitTransaction(project, new Runnable() {
            public void run()
            {
				doProcessFiles(project, vFiles);
            }
        });
	}
	
	public void performUpdate(@NotNull Presentation presentation, @NotNull VcsContext context)
	{
	   Project project = context.getProject();
	   VirtualFile vFiles[] = context.getSelectedFiles();
	   
	   if(project == null)
	   {
		   presentation.setEnabled(false);
		   return;
	   }
	   
	   // Actions with mAllowOfflineOperation set stay enabled while the Plastic VCS is disabled;
	   // all other actions are disabled in that state.
	   if(!mAllowOfflineOperation 
		  && !PlasticVcs.getInstance(project).isEnabled())
	   {
		   presentation.setEnabled(false);
		   return;
	   }

	   if(!ProjectLevelVcsManager.getInstance(project).checkAllFilesAreUnder
		  (PlasticVcs.getInstance(project), vFiles))
	   {
		   presentation.setEnabled(false);
		   return;
	   }

	   presentation.setEnabled(isEnabled(context));
	}
	
	protected boolean isEnabled(VcsContext context)
	{
		return true;
	}
	
	protected static void log(@NonNls String msg)
	{
		LOG.debug(msg);
	}
	
	private void doProcessFiles(@NotNull Project project, @Nullable final VirtualFile vFiles[])
	{
	   // Open editors are saved first so that performAction sees on disk the same content the user
	   // sees.
	   FileDocumentManager.getInstance().saveAllDocuments();
	   List<VirtualFile> filesToRefresh = new ArrayList<VirtualFile>();
	   try
	   {
		   // The missing-workspace error is raised even for an empty selection, so the user is
		   // told why nothing happened.
		   if(PlasticManager.getInstance(project).getWorkspacesForProject().size() == 0)
		   {
			   throw new VcsException(Localization.bind("error.noworkspaceforaction"));
		   } else
		   if(vFiles != null && vFiles.length > 0)
		   {
			   performAction(vFiles, project, filesToRefresh);
			   LocalFileSystemBase.getInstance().refreshFiles(filesToRefresh);
			   // Refreshing and dirty-marking happen only after performAction succeeds; a thrown
			   // exception skips both.
			   refreshStatuses(vFiles, project);
		   }
	   }
	   catch(CancelOperationException canc)
	   {
	   }
	   catch(VcsException e)
	   {
		   AbstractVcsHelper.getInstance(project).showError(e, Localization.bind("dialog.title.plastic"));
	   }
	}
	
	protected static Project getProject(AnActionEvent event)
	{
		return event.getData(PlatformDataKeys.PROJECT);
	}
	
	protected void refreshStatuses(VirtualFile vFiles[], Project project)
	{
		for(VirtualFile vFile : vFiles)
			PlasticFile.setDirty(project, vFile);

	}
	
	protected VcsContext prepareDataFromContext(@NotNull AnActionEvent e)
	{
	   return VcsContextFactory.SERVICE.getInstance().createCachedContextOn(e);
	}
	
	private VirtualFile[] getVFiles(AnActionEvent event)
	{
		return event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
	}

	private static final Logger LOG = Logger.getInstance("#com.evbetro.intellij.actions.ActionBaseFile");
	/**
	 * Package-visible so subclasses in this package can enable the action while the VCS is
	 * disabled; it is false by default.
	 */
	boolean mAllowOfflineOperation;

	public ActionBaseFile()
	{
		mAllowOfflineOperation = false;
	}

}
