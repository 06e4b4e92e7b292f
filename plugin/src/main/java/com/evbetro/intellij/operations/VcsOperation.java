/*
 * Defines the shared behaviour of a Plastic SCM operation: it builds its PlasticCommand once, on
 * first use, runs it through PlasticShell, and gathers any failures. executeOrLog chooses the
 * path: while the Plastic VCS is disabled the operation is stored in VcsOperationLog for later
 * replay; otherwise it runs directly or under a modal progress dialog on the dispatch thread. A
 * PlasticException thrown for the whole run is stored by execute, while per-file failures arrive
 * through the INotifier callbacks and become VcsExceptions. Affected files are kept as path
 * strings and rebuilt into File objects on demand, and errors are read back through getAllErrors
 * or ShowErrorMessages.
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
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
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

import org.jetbrains.annotations.NotNull;

abstract public class VcsOperation
        implements INotifier, Cloneable
{
    /**
     * The two keys are passed to Localization only when progress text is needed; an empty key
     * gives empty dialog text (see getLocalizedText).
     */
    protected VcsOperation(@NotNull Project project, @NotNull String titleKey, @NotNull String messageKey)
    {
        mProject = project;
        mResourceErrors = new ArrayList<VcsException>();
        mTitleKeyForProgress = titleKey;
        mMessageKeyForProgress = messageKey;
    }

    /**
     * Builds each File from the VirtualFile's path string, so the result has the same length and
     * order as the input, and an empty input gives an empty array.
     */
    static File[] getFiles(@NotNull VirtualFile[] aResources)
    {
        File[] result = new File[aResources.length];
        for (int i = 0; i < aResources.length; i++)
            result[i] = new File(aResources[i].getPath());
        return result;
    }

    abstract protected PlasticCommand createCommand();

    /**
     * VcsOperationLog.addToLog calls this on the newly logged operation once for each older entry.
     * Returning oldOp keeps that entry, another operation replaces it, and null removes it along
     * with its neighbours. The default keeps every entry unchanged.
     */
    public VcsOperation checkMerge(VcsOperation oldOp)
    {
        return oldOp;
    }

    /**
     * The default returns null rather than an empty list.
     */
    public List<PlasticOfflineChange> getChanges(Project project)
    {
        return null;
    }

    /**
     * Hook that addToLog calls just before appending the operation to the log; it does nothing by
     * default.
     */
    public void prepareOffline()
    {
    }

    /**
     * A PlasticException is stored rather than rethrown, so callers must check hasErrors or
     * getAllErrors afterwards.
     */
    public void execute()
    {
        try
        {
            internalExecute();
        }
        catch (PlasticException ex)
        {
            mExecutionException = ex;
        }
    }

    public String getMessageForProgress()
    {
        return Localization.bind(mMessageKeyForProgress);
    }

    /**
     * A disabled VCS takes priority: the operation is queued and neither progress flag is used.
     */
    public void executeOrLog(Project project, boolean bWithProgress, boolean bCanBeCanceled)
    {
        if (!PlasticVcs.getInstance(project).isEnabled())
        {
            VcsOperationLog.getInstance(project).addToLog(this);
            return;
        }

        if (bWithProgress)
        {
            executeWithProgress(bCanBeCanceled);
            return;
        }

        execute();
    }

    public boolean hasErrors()
    {
        return mExecutionException != null || mResourceErrors.size() > 0;
    }

    public void StartWork(File aResource)
    {
    }

    /**
     * Shows the finished path as the secondary progress line; aFlags is not read.
     */
    public void Success(@NotNull File path, int aFlags)
    {
        PlasticProgressIndicator.setText2(path.toString());
    }

    /**
     * Wraps the Plastic failure and copies its stack trace. The failure is tied to the file found
     * in the local VFS when a path is given; a null ex is ignored.
     */
    public void Error(File path, PlasticException ex)
    {
        if (ex == null)
            return;

        VcsException vcsException = new VcsException(ex.getMessage());

        if (path != null)
        {
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(path);
            vcsException.setVirtualFile(vFile);
        }

        vcsException.setStackTrace(ex.getStackTrace());

        mResourceErrors.add(vcsException);

        // When the command asks for it, the first per-file error cancels the progress, which stops
        // work on the remaining files.
        if (isCancelOnError())
            PlasticProgressIndicator.cancel();
    }

    /**
     * Builds a new list each time: the whole-run failure comes first, then per-file errors in the
     * order they arrived.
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
     * The whole-run failure gets a modal dialog, while per-file errors go to the VCS error view,
     * which is called even when that list is empty.
     */
    public void ShowErrorMessages()
    {
        if (mExecutionException != null)
        {
            MessageManager.showMessageDialog(
                    mProject,
                    mExecutionException.getMessage(),
                    "Plastic SCM",
                    Messages.getErrorIcon());
        }

        AbstractVcsHelper.getInstance(mProject).showErrors(
                mResourceErrors,
                Localization.bind("dialog.title.plastic"));
    }

    /**
     * Object.clone copies fields shallowly; the checked exception is turned into a
     * RuntimeException.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The progress dialog is started from the dispatch thread. invokeAndWait blocks any other
     * caller until the operation has finished.
     */
    void executeWithProgress(final boolean bCanBeCanceled)
    {
        Application application = ApplicationManager.getApplication();

        if (application.isDispatchThread())
        {
            doExecuteWithProgress(bCanBeCanceled);
            return;
        }

        application.invokeAndWait(new Runnable()
        {
            public void run()
            {
                doExecuteWithProgress(bCanBeCanceled);
            }
        });
    }

    private void doExecuteWithProgress(final boolean bCanBeCanceled)
    {
        PlasticProgressIndicator.setText(getLocalizedText(mMessageKeyForProgress));
        // Runs execute on a background thread behind a modal dialog and returns only when it
        // completes, so the errors can be read right after.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        execute();
                    }
                },
                getLocalizedText(mTitleKeyForProgress),
                bCanBeCanceled,
                mProject);
    }

    /**
     * Keeps a parallel String[] of the paths; getAffectedFiles rebuilds File objects from these
     * strings.
     */
    void setAffectedFiles(@NotNull File[] aResources)
    {
        String[] pathsToSerialize = new String[aResources.length];
        for (int i = 0; i < aResources.length; i++)
        {
            pathsToSerialize[i] = aResources[i].getPath();
        }

        mResources = aResources;
        mSerializedPaths = pathsToSerialize;
    }

    boolean getValidOffline()
    {
        return mbIsValidOffline;
    }

    void setValidOffline(boolean bIsValid)
    {
        mbIsValidOffline = bIsValid;
    }

    /**
     * Uses the strings rather than mResources, so it still works when only the paths are set. It
     * returns an empty array when none are set and replaces mResources with new File objects on
     * each call.
     */
    protected File[] getAffectedFiles()
    {
        if (mSerializedPaths == null)
        {
            return new File[0];
        }

        File[] affectedFiles = new File[mSerializedPaths.length];
        for (int i = 0; i < mSerializedPaths.length; i++)
        {
            affectedFiles[i] = new File(mSerializedPaths[i]);
        }

        mResources = affectedFiles;
        return mResources;
    }

    /**
     * The notifier is attached only to block-execution commands, so Success and Error are called
     * back only for those.
     */
    protected void internalExecute() throws PlasticException
    {
        if (getCommand().isBlockExecution())
        {
            getCommand().setNotifier(this);
        }
        PlasticShell.execute(getCommand());
    }

    /**
     * Creates the command once and reuses it for every later call on this operation.
     */
    protected PlasticCommand getCommand()
    {
        if (mCmd == null)
        {
            mCmd = createCommand();
        }
        return mCmd;
    }

    /**
     * The false argument marks the path as a file, not a directory.
     */
    protected FilePath getFilePath(File aFile)
    {
        return VcsContextFactory.getInstance().createFilePathOn(aFile, false);
    }

    final Project mProject;

    /**
     * Starts false, so cleanInvalidOperations drops any logged operation that was never marked
     * valid.
     */
    private boolean mbIsValidOffline;
    private PlasticCommand mCmd;

    @NotNull
    private String mTitleKeyForProgress;

    @NotNull
    private String mMessageKeyForProgress;

    /**
     * Filled by Error during a run.
     */
    private ArrayList<VcsException> mResourceErrors;
    /**
     * Set by execute when the whole command throws.
     */
    private PlasticException mExecutionException;
    private String[] mSerializedPaths;
    private File[] mResources;

    @NotNull
    private String getLocalizedText(@NotNull String aTextKey)
    {
        if (aTextKey.equals(""))
        {
            return "";
        }
        return Localization.bind(aTextKey);
    }

    private VcsException getVcsException(@NotNull PlasticException ex)
    {
        VcsException vcsPlasticException = new VcsException(ex.getMessage());
        vcsPlasticException.setStackTrace(ex.getStackTrace());
        return vcsPlasticException;
    }

    /**
     * If createCommand returned null, the operation cancels on error.
     */
    private boolean isCancelOnError()
    {
        PlasticCommand cmd = getCommand();
        if (cmd != null)
            return cmd.isCancelOnError();
        return true;
    }
}
