/*
 * Holds the repository, branch, label and workspace chosen in the checkout wizard in one shared
 * instance, created lazily and returned on each later call. Each field stays null until its setter
 * runs. performFinish switches the chosen workspace to the chosen branch or label under a blocking
 * progress dialog and reports failure as a CommitStepException.
 */
package com.evbetro.intellij.actions.checkoutfromvcs;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commands.SwitchToBranchCommand;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

/**
 * Singleton that stores all choices made by the user through the Wizard dialog.
 */
public class CheckoutFromVcsConfiguration {

	private static CheckoutFromVcsConfiguration mInstance; // singleton

	private RepositoryInfo mRepositoryInfo = null;
	private BranchInfo mBranchInfo = null;
	private LabelInfo mLabelInfo = null;
	private WorkspaceInfo mWkInfo = null;
	
	private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");
	
	
	public static CheckoutFromVcsConfiguration getInstance() {
		if (mInstance == null) {
			mInstance = new  CheckoutFromVcsConfiguration();
		}
	
		return mInstance;
	}
	
	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.mRepositoryInfo = repositoryInfo;
	}
	
	public RepositoryInfo getRepositoryInfo() {
		return mRepositoryInfo;
	}
	
	public BranchInfo getBranchInfo() {
		return mBranchInfo;
	}

	public void setBranchInfo(BranchInfo branchInfo) {
		mBranchInfo = branchInfo;
	}

	public LabelInfo getLabelInfo() {
		return mLabelInfo;
	}

	public void setLabelInfo(LabelInfo labelInfo) {
		mLabelInfo = labelInfo;
	}
	
	public WorkspaceInfo getWorkspaceInfo() {
		return mWkInfo;
	}
	
	public void setWorkspaceInfo(WorkspaceInfo workspaceInfo) {
		this.mWkInfo = workspaceInfo;
	}
	
	/**
	 * A Runnable cannot throw the checked CommitStepException, so it is stored in a one-element
	 * array and rethrown on the calling thread once the blocking progress run returns.
	 */
	public void performFinish(Project project) throws CommitStepException {
		
		final CommitStepException[] ex = new CommitStepException[1];
		
		// fetch the files from the specified branch or label.
		ProgressManager.getInstance().runProcessWithProgressSynchronously(
				new Runnable() {
					public void run() {						
						
						// The branch name is preferred; the label name is used only when no branch
						// is set, so both being null throws here.
						PlasticProgressIndicator.setText(
								Localization.bind("switch.workspace",
										getBranchInfo() != null ? getBranchInfo().getName() : getLabelInfo().getName(),
										getWorkspaceInfo().getName()));

						try {
							switchToBranch();
						} catch (CommitStepException e) {
							ex[0] = e;
						} 
					}
	
				}, 
				Localization.bind("co.vcs.title"), 
				false, 
				project);
		
		if (ex[0] == null) return;
		
		throw ex[0];
	}

	private void switchToBranch() throws CommitStepException {

		// Each one-element array may hold null when only a branch or only a label was chosen.
		BranchInfo[] brInfoArray=new BranchInfo[1];
		brInfoArray[0] = getBranchInfo();
		
		LabelInfo[] lbInfoArray = new LabelInfo[1];
		lbInfoArray[0] = getLabelInfo();
		
		SwitchToBranchCommand cmd = new SwitchToBranchCommand(getWorkspaceInfo(), brInfoArray, lbInfoArray);
		
		try {			
			cmd.execute();			
		}
		catch (PlasticException ex) {
			// The PlasticException is logged at debug level only and rethrown as a
			// CommitStepException whose localized text includes its message.
			LOG.debug(ex.getMessage());
			throw new CommitStepException(Localization.bind("error.sts", ex.getMessage()));			
		}
	}
}
