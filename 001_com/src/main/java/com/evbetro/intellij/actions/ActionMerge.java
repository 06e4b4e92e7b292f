/*
 * Base for merge actions. update shows the action only for projects with bound Plastic modules and
 * enables it only when the Plastic VCS is enabled. actionPerformed saves open documents, picks a
 * valid workspace and lets the subclass choose the repository object to merge. It then opens a
 * MergeDialog on a MergeController built from that object and the workspace. Whatever the outcome,
 * including an early return, the finally block invalidates cached file status and marks the whole
 * project dirty.
 */
package com.evbetro.intellij.actions;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.ui.MergeDialog;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class ActionMerge extends AnAction
{
	
	@Override
	public void update(@NotNull AnActionEvent event)
	{
	   super.update(event);
	   VcsContext context = VcsContextFactory.SERVICE.getInstance().createCachedContextOn(event);
	   Project project = context.getProject();
	   event.getPresentation().setVisible(project != null && PlasticVcs.getInstance(project).hasBindedModules());
	   if(project == null)
	   {
		   event.getPresentation().setEnabled(false);
		   return;
	   } else
	   {
		   boolean enabled = PlasticVcs.getInstance(project).isEnabled();
		   event.getPresentation().setEnabled(enabled);
		   return;
	   }
	}

	public void actionPerformed(@NotNull AnActionEvent e)
	{
		Project project = e.getData(PlatformDataKeys.PROJECT);
		try
		{
			saveDocuments();
			// A null workspace here, or a null selection below, ends the action quietly; the
			// finally block still refreshes the project.
			WorkspaceInfo selectedWorkspaceInfo = MultipleWorkspaceSelection.getValidWorkspace(project);
			if(selectedWorkspaceInfo == null)
			{
				return;
			}
			RepositoryObject selected = selectObject(project, selectedWorkspaceInfo);
			if(selected == null)
			{
				return;
			}
			MergeController controller;
			try
			{
				controller = new MergeController(selected, selectedWorkspaceInfo);
			}
			catch(IOException ioException)
			{
				Messages.showErrorDialog(
					project,
					ioException.getMessage(),
					Localization.bind("merge.title"));
				return;
			}

			MergeDialog mergeDialog = new MergeDialog(project, controller);
			mergeDialog.show();
		}
		catch(VcsException ex)
		{
			// VCS errors are shown only when there is a project to attach the message to.
			if(project != null)
			{
				AbstractVcsHelper.getInstance(project).showError(
					ex, Localization.bind("merge.title"));
			}
		}
		finally
		{
			refreshProject(project);
		}
	}
	
	protected abstract RepositoryObject selectObject(Project project, WorkspaceInfo workspaceInfo);

	private void saveDocuments()
	{
		// Saving documents writes files, so it runs inside a write action.
		ApplicationManager.getApplication().runWriteAction(new Runnable() {
            public void run()
            {
                FileDocumentManager.getInstance().saveAllDocuments();
            }
        });
	}

	private void refreshProject(Project project)
	{
		// A merge can touch any file, so the whole project is marked dirty rather than just a
		// selection.
		PlasticFile.invalidateFstat(project);
		VcsDirtyScopeManager.getInstance(project).markEverythingDirty();
	}
	
}
