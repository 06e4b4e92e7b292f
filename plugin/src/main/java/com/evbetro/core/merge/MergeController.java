/*
 * Drives a merge session between one source repository object and a workspace. startFindMerge and
 * resolveConflict each run their command on a new thread, store the MergeResult or the
 * PlasticException, clear mLoading and then call notifyEndFindMerge on that thread; doMerge runs
 * MergeAllCommand on the caller's thread and calls notifyEndMerge. All three commands share two
 * temporary session files, which recalculateFindMerge replaces and dispose deletes. mLoading stops
 * find-merge and conflict resolution from starting while another command runs, and each command
 * gets its own filtered subset of the options from setMergeOptions.
 */
package com.evbetro.core.merge;

import com.evbetro.intellij.ui.merge.actions.ActionsToResolveInfo;
import com.evbetro.plastic.commands.FindMergeCommand;
import com.evbetro.plastic.commands.MergeAllCommand;
import com.evbetro.plastic.commands.ResolveConflictCommand;
import com.evbetro.plastic.commontypes.RepositoryObject;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MergeController
{
	private WorkspaceInfo mWorkspaceInfo;
	private RepositoryObject mRepositoryObject;

	private boolean mLoading = false;
	
	/**
	 * Null until a find-merge or resolution completes; a command that throws leaves the previous
	 * result in place.
	 */
	private MergeResult mMergeResult = null;
	
	/**
	 * Cleared at the start of each command and set when it throws, so hasErrors reports only the
	 * latest command.
	 */
	private PlasticException mException;
	
	private File mMergeResultFile;
	private File mSolvedConflictsFile;
	
	/**
	 * Raw list of IFindMergeListener instances, cast on each read.
	 */
	private ArrayList mListeners;
	
	private String[] mergeOptions;
	
	private static String MERGE_RESULT_PREFIX = "mergeResult_";
	private static String SOLVED_CONFLICTS_PREFIX = "solvedConflicts_";
	
	public MergeController(
			RepositoryObject mergeSource,
			WorkspaceInfo workspaceInfo) throws IOException
	{
		mRepositoryObject = mergeSource;
		mWorkspaceInfo = workspaceInfo;
		mListeners = new ArrayList();
        mergeOptions = new String[0];
		
		initializeSessionFiles();
	}
	
	private void initializeSessionFiles() throws IOException
	{
		mMergeResultFile = createTmpFile(MERGE_RESULT_PREFIX);
		mSolvedConflictsFile = createTmpFile(SOLVED_CONFLICTS_PREFIX);
	}
		
	private File createTmpFile(String prefix) throws IOException
	{
		// createTempFile adds its own unique part, so two files made in the same millisecond still
		// differ; deleteOnExit covers sessions that are never disposed.
		File tmp = File.createTempFile(
				prefix + Long.toString(System.currentTimeMillis()), ".tmp");
		
		tmp.deleteOnExit();
		
		return tmp;
	}
	
	public String getMergeSourceSpec()
	{
		return mRepositoryObject.getObjectSpec();
	}
	
	public boolean isLoading()
	{
		return mLoading;
	}
	
	public String getWorkspacePath()
	{
		return mWorkspaceInfo.getClientPath();
	}
	
	/**
	 * Fresh session files drop the state of the previous find-merge before it runs again. A call
	 * made while loading is ignored, as the running command still uses the session files.
	 */
	public void recalculateFindMerge() throws IOException
	{
		if (isLoading())
			return;
		
		removeSessionFiles();
		initializeSessionFiles();
		
		startFindMerge();
	}
	
	public void startFindMerge()
	{
		if (isLoading())
			return;
		
		// Set before the thread starts, so a second call made before the worker runs is already
		// rejected.
		mLoading = true;
		
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					mException = null;

					FindMergeCommand cmd = new FindMergeCommand(
						mWorkspaceInfo,
						getMergeSourceSpec(),
						getMergeResultFile(),
						getSolvedConflictsFile(),
						filterCollidingOptionsForFindMerge());

					cmd.execute();
					
					mMergeResult = cmd.getMergeResult();					
				}
				catch(PlasticException ex)
				{
					mException = ex;
				}
				finally
				{
					mLoading = false;
					
					notifyEndFindMerge();
				}
			}
		});

		t.start();
	}
	
	public MergeResult getMergeResult()
	{
		return mMergeResult;
	}

	public String getSolvedConflictsFile()
	{
		return mSolvedConflictsFile.getPath();
	}
	
	public String getMergeResultFile()
	{
		return mMergeResultFile.getPath();
	}
	
	public boolean hasErrors()
	{
		return mException != null;
	}
	
	public Exception getError()
	{
		return mException;
	}
	
	public void dispose()
	{
		removeSessionFiles();
		
		mListeners.clear();
	}
	
	private void removeSessionFiles()
	{
		if (mMergeResultFile != null)
			mMergeResultFile.delete();
		
		if (mSolvedConflictsFile != null)
			mSolvedConflictsFile.delete();
	}
	
	public void resolveConflict(
			final DirectoryConflict conflict,
			final ActionsToResolveInfo resolveInfo)
	{
		// Conflicts are matched by identity, so conflict must be an object taken from the current
		// mMergeResult, which an earlier find-merge must have set.
		final int conflictToResolve = getConflictToResolve(conflict);
		
		// Unknown conflict, or another command still loading: no command runs and no listener is
		// notified.
		if (conflictToResolve == -1 || isLoading())
			return;
		
		mLoading = true;
		
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					mException = null;

					// The command takes a one-based conflict number: the first conflict in the
					// list, index 0, is sent as 1.
					ResolveConflictCommand cmd = new ResolveConflictCommand(
							mWorkspaceInfo,
							getMergeSourceSpec(),
							conflictToResolve + 1,
							resolveInfo.getSelectedAction(),
							resolveInfo.getNewName(),
							getMergeResultFile(),
							getSolvedConflictsFile(),
							filterCollidingOptionsForResolveConflict());

					cmd.execute();
					
					mMergeResult = cmd.getMergeResult();					
				}
				catch(PlasticException ex)
				{
					mException = ex;
				}
				finally
				{
					mLoading = false;					
					// Resolution reports through notifyEndFindMerge, as a find-merge does, because
					// it also replaces mMergeResult.
					notifyEndFindMerge();
				}
			}
		});

		t.start();
	}
	
	public void registerFindMergeListener(IFindMergeListener listener)
	{
		// A listener already registered, by equals, is not added twice, so it is notified once per
		// event.
		if (mListeners.contains(listener))
			return;
		
		mListeners.add(listener);
	}
	
	protected void notifyEndFindMerge()
	{
		// Listeners are called in registration order on the thread that finished the command,
		// which for find-merge and resolution is the worker thread.
		for(int i = 0; i < mListeners.size(); i++)
		{
			final IFindMergeListener listener = 
				(IFindMergeListener)mListeners.get(i);
			
			listener.notifyEndFindMerge();
		}
	}
	
	private void notifyEndMerge()
	{
		for(int i = 0; i < mListeners.size(); i++)
		{
			final IFindMergeListener listener =
				(IFindMergeListener)mListeners.get(i);

			listener.notifyEndMerge();
		}
	}

	private int getConflictToResolve(DirectoryConflict conflict)
	{
		for (int i = 0; i < mMergeResult.getDirectoryConflicts().size(); i++)
		{
			if (mMergeResult.getDirectoryConflicts().get(i) == conflict)
				return i;
		}
		
		return -1;
	}
	
	public void doMerge(INotifier notifier)
	{
		try
		{
			// Runs synchronously on the caller's thread and does not check isLoading, unlike the
			// two other commands.
			mLoading = true;
			mException = null;

			MergeAllCommand cmd = new MergeAllCommand(
					mWorkspaceInfo,
					getMergeSourceSpec(),
					getMergeResultFile(),
					getSolvedConflictsFile(),
					filterCollidingOptionsForDoMerge(),
                    notifier);

			cmd.execute();
		}
		catch(PlasticException ex)
		{
			mException = ex;
		}
		finally
		{
			mLoading = false;					
			notifyEndMerge();
		}
   	}
	
	private String[] filterCollidingOptionsForResolveConflict()
	{
		return filterCollidingOptionsForFindMerge();
	}
	
	/**
	 * Keeps only the strategy and ancestor options: {"--ancestor=x", "-ks", "--strategy=y"} yields
	 * {"--ancestor=x", "--strategy=y"}.
	 */
	private String[] filterCollidingOptionsForFindMerge()
	{
		ArrayList manualAncestorArguments = new ArrayList();
		
		for(int i=0; i<mergeOptions.length; i++)
		{
			if (mergeOptions[i].startsWith("--strategy") ||
				mergeOptions[i].startsWith("--ancestor"))
				manualAncestorArguments.add(mergeOptions[i]);
		}

		return (String[])manualAncestorArguments.toArray(new String[manualAncestorArguments.size()]);
	}
	
	/**
	 * Without an --ancestor option the array is returned as is; with one, keep-source and
	 * keep-destination flags are dropped, so {"--ancestor=x", "-kd", "--strategy=y"} yields
	 * {"--ancestor=x", "--strategy=y"}.
	 */
	private String[] filterCollidingOptionsForDoMerge()
	{
		if (!isManualAncestorSpecifiedOnOptions())
			return mergeOptions;
		
		ArrayList filteredArguments = new ArrayList();
		
		for(int i=0; i<mergeOptions.length; i++)
		{
			if (mergeOptions[i].startsWith("--keepsource") ||
				mergeOptions[i].startsWith("--keepdestination") ||
				mergeOptions[i].startsWith("-ks") ||
				mergeOptions[i].startsWith("-kd"))
				continue;
			
			filteredArguments.add(mergeOptions[i]);
		}
		
		return (String[])filteredArguments.toArray(new String[filteredArguments.size()]);
	}
	
	private boolean isManualAncestorSpecifiedOnOptions()
	{
		for(int i=0; i<mergeOptions.length; i++)
		{
			if (mergeOptions[i].startsWith("--ancestor"))
				return true;
		}

		return false;
	}

    /**
     * Builds the local workspace path of a repository path
     *
     * @param cmPath
     *            represent the path of the file with respect to the
     *            workspace "/scm/resd.java"
     */
    public String obtainWkPath(String cmPath)
    {
        String separator = getFileSeparator();
        // On Windows "/scm/resd.java" becomes "\scm\resd.java" and is then resolved under the
        // workspace client path.
        cmPath = cmPath.replaceAll("/", separator);
        File result = new File(getWorkspacePath(), cmPath);
        return result.getPath();
    }
    
    private String getFileSeparator()
    {
    	String separator = System.getProperty("file.separator");
    	
    	if("/".equals(separator))
    		return separator;
    	
    	// In a replaceAll replacement a backslash escapes the next character, so this literal, two
    	// backslashes at runtime, inserts a single backslash.
    	return "\\\\";
    }

    public void setMergeOptions (String[] options)
    {
        // The array is kept by reference, so later changes to it reach the next command.
        mergeOptions = options;
    }
}
