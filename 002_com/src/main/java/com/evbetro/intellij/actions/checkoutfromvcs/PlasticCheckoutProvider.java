/*
 * Runs the Plastic SCM checkout started from the IDE's checkout dialog. doCheckout shows a
 * three-step wizard; if it is confirmed, doCheckoutWithProgress reads the chosen workspace's
 * client path from the CheckoutFromVcsConfiguration singleton and runs an UpdateOperation on it
 * under a blocking progress dialog. Errors from the update stop the flow with an error dialog.
 * Otherwise any items left unchanged are reported as a warning, and the listener is told the
 * directory was checked out, after a refresh of that directory when it resolves to a VirtualFile.
 */
package com.evbetro.intellij.actions.checkoutfromvcs;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UpdateOperation;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The checkout provider for Plastic SCM, used in checkout from VCS dialog
 */
public class PlasticCheckoutProvider implements CheckoutProvider {


    public PlasticCheckoutProvider() {
    }
    
	@Override
	public void doCheckout(@NotNull Project project, Listener listener) {        
        
        try {
        	// The returned instance is not kept here; any exception thrown while obtaining it is
        	// reported by the catch below.
        	PlasticVcs.getInstance(project);
        
        	final CheckoutWizard wizard = new CheckoutWizard(project);
        
        	// adding steps..
        	wizard.addStep(new SelectRepositoryStep(project));
        	wizard.addStep(new SelectWorkspaceStep(project));
        	wizard.addStep(new SummaryStep(project));
        
        	wizard.init();
        	wizard.show();

        	// Cancelling the wizard ends the checkout with no update and no listener call.
        	if ( ! wizard.isOK()) return;        
        } catch (Exception e) {
        	// Any failure while building or showing the wizard is reported with its message, and
        	// nothing is fetched.
        	Messages.showErrorDialog( Localization.bind("error.cant.checkout", e.getMessage()), "Plastic SCM");
        	return;
        }
        
        doCheckoutWithProgress(project, listener);
	}

	/**
	 * Will retrieve files from selected workspaces using the UpdateOperation
	 * @param project
	 * @param listener
	 */
	@SuppressWarnings("deprecation")
	private void doCheckoutWithProgress(Project project, Listener listener) {
		
		try {
			// If the configuration holds no workspace, this dereference throws, and the outer
			// catch shows the checkout error dialog.
			final String directoryToCheckout = 
					CheckoutFromVcsConfiguration.getInstance().getWorkspaceInfo().getClientPath();
	        
	        final UpdateOperation updateOperation = 
	        		new UpdateOperation(project, new VirtualFile[] { VcsUtil.getVirtualFile(directoryToCheckout)} );
	
	        // Blocks until the runnable finishes; the false argument makes the progress dialog
	        // non-cancellable.
	        ProgressManager.getInstance().runProcessWithProgressSynchronously(
	                new Runnable() {
	                    public void run() {
	                        PlasticProgressIndicator.setText(Localization.bind("getting.files.vcs"));
	                        PlasticProgressIndicator.setText2(Localization.bind("operation.several.minutes"));
	                        updateOperation.execute();
	                    }

	                },Localization.bind("co.vcs.title"), false, project);
	        
	        // Failures are collected by the operation rather than thrown, so they must be read
	        // back once it has finished.
	        List<VcsException> exceptions = updateOperation.getAllErrors();
	
	        // Any error at all skips the warnings and the listener notification.
	        if (exceptions.size() > 0) {
	        	showErrors(exceptions);
	        	return;
	        } 
	        
	        showWarnings(updateOperation.getUpdateResult());
	        
	        notifyListener(project, listener, directoryToCheckout);
	        
		}catch (Exception e) {
			Messages.showErrorDialog( Localization.bind("error.checkingout.from.vcs", e.getMessage()), "Plastic SCM"); 
            return;
		}
	}
	
	
	private void showErrors( List<VcsException> exceptions) {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("The following errors occurred checking out from version control\n\n");
		for(VcsException ex: exceptions) {
			buffer.append(ex.getMessage());
		}
		
		Messages.showErrorDialog( buffer.toString(), "Plastic SCM"); 
	}
	
	
	
	/**
	 * Warnings are shown only when there are unchanged items: more than 20 gives a dialog with the
	 * count alone (25 items gives "25 items were not updated..."), while 1 to 20 lists each file.
	 */
	private void showWarnings(UpdateResult updateResult) {
		if (updateResult == null) return;
		if (updateResult.getNotUpdatedItems() == null) return;
		if (updateResult.getNotUpdatedItems().length == 0) return;
		
		if (updateResult.getNotUpdatedItems().length > 20) {
			Messages.showWarningDialog(updateResult.getNotUpdatedItems().length + " items were not updated, because they are changed on disk out of Plastic SCM control." +
	        "Please update forced your workspace.", "Plastic SCM"); 
			return;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("The following items was not updated because they are changed on disk out of Plastic SCM control. You can update forced that items to fix the problem.\n\n");
		for(File file: updateResult.getNotUpdatedItems()) {
			buffer.append(file);
		}
		
		Messages.showWarningDialog( buffer.toString(), "Plastic SCM"); 
		
	}
	
	/**
	 * After fetching files from Plastic SCM, let's notify the Listener
	 * @param project
	 * @param listener
	 * @param checkedoutPath
	 */	
	private void notifyListener(final Project project, final Listener listener, final String checkedoutPath) {
		// The listener null check sits inside the runnable, so a null listener is tolerated on
		// both the refresh path and the direct path.
		final Runnable listenerNotificationRunnable = new Runnable() {
	        public void run() {
	        	if (listener == null) return;
	        	
	            listener.directoryCheckedOut(new File(checkedoutPath), PlasticVcs.getInstance(project).getKeyInstanceMethod());
	            listener.checkoutCompleted();
	        }
	    };

	    // When the path resolves, an asynchronous recursive refresh runs first and then the
	    // notification, so the listener sees the fetched files; otherwise the listener is notified
	    // at once.
	    final VirtualFile vf = VcsUtil.getVirtualFile(checkedoutPath);
	    if (vf != null) {
	        vf.refresh(true, true, listenerNotificationRunnable);
	    } else {
	    	listenerNotificationRunnable.run();
	    }
	}

	@Override
	public String getVcsName() {
		return "_PlasticSCM";
	}    
}
