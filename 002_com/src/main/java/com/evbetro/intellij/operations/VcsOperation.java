/*
 * Base for version-control operations that run a lazily created PlasticCommand. An operation can
 * run directly, under a progress indicator, or be queued in VcsOperationLog for later replay when
 * Plastic is disabled. execute, executeWithProgress and executeOrLog all funnel into
 * internalExecute. internalExecute registers the operation as the command's notifier for
 * block-executing commands and hands the command to PlasticShell. Per-file callbacks update the
 * progress text and collect VcsExceptions, while a whole-command failure is stored separately;
 * hasErrors, getAllErrors and ShowErrorMessages read both. For offline use, affected paths are
 * kept as strings beside a validity flag, and subclasses override checkMerge and prepareOffline.
 */
package com.evbetro.intellij.operations;

import com.evbetro.intellij.actions.MessageManager;
import com.evbetro.intellij.application.PlasticOfflineChange;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class VcsOperation implements INotifier, Cloneable
{
  /**
   * Per-file failures reported through Error; each one keeps the file's VirtualFile when the local
   * file system finds it.
   */
  protected ArrayList<VcsException> mResourceErrors;
  /**
   * Failure of the whole command, caught in execute instead of reaching the caller.
   */
  protected PlasticException mExecutionException;
  private PlasticCommand mCmd;
  protected boolean mInfiniteProgress;
  protected String mTitleKeyForProgress;
  protected String mMessageKeyForProgress;
  private File[] mResources;
  /**
   * Path strings kept parallel to mResources; setAffectedFiles writes both, and getAffectedFiles
   * rebuilds the File array from these strings alone.
   */
  protected String[] mSerializedPaths;

  protected final Project mProject;

  protected VcsOperation(Project project)
  {
    mResourceErrors = null;
    mProject = project;
    mResourceErrors = new ArrayList<VcsException>();
  }

  protected abstract PlasticCommand createCommand();

  /**
   * The command is created on first use and the same instance is returned afterwards, so the
   * notifier set in internalExecute and the flag read in isCancelOnError belong to one command.
   */
  protected PlasticCommand getCommand()
  {
    if (mCmd == null)
      mCmd = createCommand();
    return mCmd;
  }

  /**
   * Converts each VirtualFile through its path string, keeping input order; an empty array gives
   * an empty array.
   */
  public static File[] getFiles(VirtualFile[] resources)
  {
    File[] result = new File[resources.length];

    for (int i=0; i<resources.length; i++)
      result[i] = new File(resources[i].getPath());

    return result;
  }
  
  /**
   * VcsOperationLog.addToLog calls this for every queued entry. Returning oldOp keeps the entry,
   * another operation replaces it, and null removes it; the default keeps it.
   */
  public VcsOperation checkMerge(VcsOperation oldOp)
  {
    return oldOp;
  }

  /**
   * By default there are no offline changes to report, and the result is null rather than an empty
   * list.
   */
  public List<PlasticOfflineChange> getChanges(Project project)
  {
    return null;
  }
  /**
   * Hook that VcsOperationLog runs just before appending this operation to the log; empty by
   * default.
   */
  public void prepareOffline()
  {
  }

  /**
   * A PlasticException is stored instead of thrown, so progress runners and the replay loop carry
   * on; callers check hasErrors afterwards.
   */
  public void execute()
  {
    try
    {
      internalExecute();
    }
    catch(PlasticException ex)
    {
      mExecutionException = ex;
    }
  }

  protected void internalExecute() throws PlasticException
  {
    // Only block-executing commands get this operation as notifier, which is how per-file results
    // reach Success and Error.
    if (getCommand().isBlockExecution())
      getCommand().setNotifier(this);

    PlasticShell.execute(getCommand());
  }

  public String getMessageForProgress()
  {
    return Localization.bind(mMessageKeyForProgress);
  }
  
  /**
   * Title and message come from the resource keys that subclasses set.
   */
  public void executeWithProgress(boolean bCanBeCanceled)
  {
    executeWithProgress(
       Localization.bind(mTitleKeyForProgress),
       Localization.bind(mMessageKeyForProgress),
       bCanBeCanceled);
  }

  public void executeWithProgress( 
    String title, String initialMessage, boolean bCanBeCanceled)
  {
    // A null or empty title falls back to the default progress message.
    if (title == null || title.equals(""))
      title = Localization.bind("progress.defaultmessage");   

    // If a Plastic progress indicator is already running, the work runs inline inside a cancelable
    // or non-cancelable section. Otherwise IntelliJ's modal progress runs execute synchronously
    // and blocks until it ends.
    if (PlasticProgressIndicator.isRunning())
    {
      if (initialMessage != null)
        PlasticProgressIndicator.setText(initialMessage);

      if (bCanBeCanceled)
        PlasticProgressIndicator.start();
      else
        PlasticProgressIndicator.startNonCancelableSection();

      // execute catches PlasticException, so the matching stop or finish call below still runs
      // after a command failure.
      execute();
      if (bCanBeCanceled)
        PlasticProgressIndicator.stop();
      else
        PlasticProgressIndicator.finishNonCancelableSection();
    }
    else
    {
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        new Runnable() {
          public void run() {
            execute();
          }
        },
        title, bCanBeCanceled, mProject);
    }
  }

  /**
   * With Plastic disabled for the project, the operation is only queued in VcsOperationLog; it is
   * not run and records no errors.
   */
  public void executeOrLog(Project project, boolean bWithProgress, boolean bCanBeCanceled)
  {
    if (!PlasticVcs.getInstance(project).isEnabled())
    {
      VcsOperationLog.getInstance(project).addToLog(this);
      return;
    }

    if (bWithProgress)
      executeWithProgress(bCanBeCanceled);
    else
      execute();
  }

  public boolean hasErrors()
  {
    return mExecutionException != null ||
      mResourceErrors.size() > 0;  
  }

  protected FilePath getFilePath(String path)
  {
    return VcsContextFactory.SERVICE.getInstance().createFilePathOn(
      new File(path), false);
  }

  public void StartWork(File path)
  {
  }

  /**
   * Shows each successfully processed path as the secondary progress text.
   */
  public void Success(File path, int returnValue)
  {
    PlasticProgressIndicator.setText2(path.toString());
  }

  /**
   * Wraps the Plastic error as a VcsException with the original stack trace, and with the
   * VirtualFile when one is found; a null error is ignored.
   */
  public void Error(File path, PlasticException e)
  {
    if (e == null)
      return;

    VcsException vcsException = new VcsException(e.getMessage());

    if (path != null)
    {
      VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(path);
      vcsException.setVirtualFile(vFile);
    }

    vcsException.setStackTrace(e.getStackTrace());

    mResourceErrors.add(vcsException);

    // When the command asks to cancel on error, the whole run is stopped through the shared
    // progress indicator.
    if (isCancelOnError())
      PlasticProgressIndicator.cancel();
  }

  // defaults to true when there is no command
  protected boolean isCancelOnError()
  {
    PlasticCommand cmd = getCommand();

    if (cmd != null)
      return cmd.isCancelOnError();

    return true;
  }

  /**
   * Puts the command-level failure first, then the per-file errors, into a new list, so changing
   * the result leaves the stored errors untouched.
   */
  public List<VcsException> getAllErrors()
  {
    List<VcsException> errors = new ArrayList<VcsException>();

    if (mExecutionException != null)
      errors.add(getVcsException(mExecutionException));

    if (mResourceErrors != null)
      errors.addAll(mResourceErrors);

    return errors;
  }

  /**
   * The command-level failure gets a modal dialog, while per-file errors go to the IDE's VCS error
   * view.
   */
  public void ShowErrorMessages()
  {
    if (mExecutionException != null)
      MessageManager.showMessageDialog(mProject,
        mExecutionException.getMessage(), 
        "Plastic SCM",
        Messages.getErrorIcon());

    AbstractVcsHelper.getInstance(mProject).showErrors(
      mResourceErrors,
      Localization.bind("dialog.title.plastic"));
  }

  protected VcsException getVcsException(PlasticException ex)
  {
    VcsException vcsPlasticException = new VcsException(ex.getMessage());
    vcsPlasticException.setStackTrace(ex.getStackTrace());

    return vcsPlasticException;
  }

  public Object clone()
  {
    try
    {
      // Copies share mCmd, mResourceErrors, mResources and mSerializedPaths with the original.
      return super.clone(); // not deep copy!
    }
    catch(CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds File objects from mSerializedPaths and caches them in mResources; with no stored paths
   * it returns an empty array and leaves mResources as it was.
   */
  protected File[] getAffectedFiles()
  {
    if (mSerializedPaths == null)
      return new File[0];

    File[] affectedFiles = new File[mSerializedPaths.length];

    for (int i = 0; i < mSerializedPaths.length; i++)
      affectedFiles[i] = new File(mSerializedPaths[i]);

    mResources = affectedFiles;

    return mResources;
  }

  /**
   * Stores the given array along with a parallel array of its path strings; a null array throws on
   * the length read.
   */
  protected void setAffectedFiles(File[] resources)
  {
    String[] pathsToSerialize = new String[resources.length];
    for (int i = 0; i < resources.length; i++)
      pathsToSerialize[i] = resources[i].getPath();

    mResources = resources;
    mSerializedPaths = pathsToSerialize;
  }

  protected FilePath getFilePath(File file)
  {
    return VcsContextFactory.SERVICE.getInstance().createFilePathOn(file, false);
  }

  /**
   * replayLog drops operations that report false, together with the neighbours safeRemoveOperation
   * takes, before running the rest.
   */
  public boolean getValidOffline()
  {
    return mIsValidOffline;
  }

  public void setValidOffline(boolean validOffline)
  {
    mIsValidOffline = validOffline;
  }

  protected boolean mIsValidOffline;
}
