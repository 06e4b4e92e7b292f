/*
 * Hooks the Plastic SCM client into IntelliJ's version control framework as a project-level VCS.
 * The constructor initializes localization, the environment manager, an offline change provider, a
 * background task queue and a shared ephemeral shell. It then queues a task that asks for all
 * workspace changes and subscribes to directory-mapping changes. The enabled state lives in
 * PlasticSettings: checkBindings decides it from the project's VCS roots and local workspaces, and
 * internalSetEnabled stores it, refreshes the status bar widget on the UI thread and marks every
 * file dirty. Most provider getters build their provider lazily on first call and, while disabled,
 * return null or an offline variant.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticConfigurable;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.intellij.ui.PlasticStatusBar;
import com.evbetro.plastic.commands.GetChangesCommand;
import com.evbetro.plastic.commands.GetWorkspaceFromPathCommand;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.WorkspaceWorkingInfo;
import com.evbetro.plastic.core.EnvironmentManager;
import com.evbetro.plastic.core.IProviderInfo;
import com.evbetro.plastic.core.PlasticConnectionException;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsListener;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.io.ReadOnlyAttributeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.evbetro.intellij.i18n.Localization.bind;

public class PlasticVcs extends AbstractVcs implements IProviderInfo
{
    public static final String VCSNAME = "PlasticSCM";

    /**
     * Created once for the class from VCSNAME and handed out by getKey.
     */
    private static final VcsKey ourKey = createKey(VCSNAME);

    /**
     * Created in activate and disposed and cleared in deactivate, so there is one listener per
     * activation.
     */
    private PlasticVFSListener mVFSListener;
    private final PlasticEditFileProvider mEditFileProvider;

    private PlasticConfigurable mPlasticConfigurable;

    private PlasticChangeProvider mChangeProvider;
    /**
     * Built eagerly in the constructor; setupOfflineChangeProviderListener starts its listener
     * when the VCS is disabled and stops it when enabled.
     */
    private PlasticOfflineChangeProvider mOfflineChangeProvider;
    private PlasticCheckinEnvironment mCheckinEnvironment;
    private PlasticRollbackEnvironment mRollbackEnvironment;
    private PlasticOfflineRollbackEnvironment mOfflineRollbackEnvironment;
    private PlasticUpdateEnvironment mUpdateEnvironment;
    private PlasticHistoryProvider mHistoryProvider;
    /**
     * Declared as PlasticHistoryProvider but filled by getVcsBlockHistoryProvider with a
     * PlasticHistoryForSelectionProvider.
     */
    private PlasticHistoryProvider mHistoryForSelectionProvider;
    private PlasticAnnotationProvider mAnnotationProvider;
    private PlasticDiffProvider mDiffProvider;

    private BackgroundTaskQueue mTaskQueue;
    private PlasticStatusBar mStatusBar;

    private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");
    /**
     * Stays null if building the shell fails; it is then passed on as null to the change provider
     * and to the changes query.
     */
    private PlasticEphemeralShell plasticEphemeralShell;

    public PlasticVcs(Project project)
    {
        super(project, VCSNAME);

        Localization.Init();

        EnvironmentManager.initialize(this);

        // initialize offline change provider
        mOfflineChangeProvider = new PlasticOfflineChangeProvider(project);
        mTaskQueue = new BackgroundTaskQueue(project, VCSNAME + " Operations");
        mEditFileProvider = new PlasticEditFileProvider(project);

        mStatusBar = new PlasticStatusBar();

        try
        {
            // A failure here is only logged, so construction goes on without a shell.
            plasticEphemeralShell = PlasticEphemeralShell.build();
        }
        catch (PlasticException ex)
        {
            LOG.error("Error launching Plastic Ephemeral Shell : ", ex.getMessage());
        }

        // The workspace lookup and the full changes query run on the task queue rather than in the
        // constructor.
        mTaskQueue.run(new Task.Backgroundable(project, "Start Plastic SCM File Watcher")
        {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator)
            {
                startChangesWatcher(getProject());
            }
        });

        // Re-checks the bindings whenever directory mappings change, so the enabled state follows
        // the roots assigned to this VCS.
        project.getMessageBus().connect().subscribe(
                ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED,
                new VcsListener() {
                    @Override
                    public void directoryMappingChanged() {
                        checkBindings();
                    }
                });
    }

    void runTask(Task.Backgroundable task)
    {
        mTaskQueue.run(task);
    }

    public static PlasticVcs getInstance(Project project)
    {
        // Returns whatever the project's VCS manager has registered under VCSNAME, cast to this
        // class.
        return (PlasticVcs)ProjectLevelVcsManager.getInstance(project).findVcsByName(VCSNAME);
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    @NotNull
    public String getDisplayName()
    {
        return VCSNAME;
    }

    public Configurable getConfigurable()
    {
        // Built on first request and reused afterwards.
        if (mPlasticConfigurable == null)
            mPlasticConfigurable = new PlasticConfigurable(myProject);
        return mPlasticConfigurable;
    }

    @Nullable
    public ChangeProvider getChangeProvider()
    {
        // The choice is made on every call from the current settings, so after disabling, callers
        // get the offline provider; both instances are kept for later switches.
        if (isEnabled())
        {
            if (mChangeProvider == null)
                mChangeProvider = new PlasticChangeProvider(this, plasticEphemeralShell);
            return mChangeProvider;
        }
        else
        {
            if (mOfflineChangeProvider == null)
                mOfflineChangeProvider =  new PlasticOfflineChangeProvider(myProject);
            return mOfflineChangeProvider;
        }
    }

    @Override
    public void activate()
    {
        // super.activate runs in finally, so the framework's activation happens even if creating
        // the listener or checking bindings throws.
        try
        {
            if (mVFSListener == null)
                mVFSListener = new PlasticVFSListener(myProject);
            checkBindings();
        }
        finally
        {
            super.activate();
        }
    }

    @Override
    public void deactivate()
    {
        try
        {
            // The listener is disposed first; the framework deactivation and temp-file cleanup run
            // in finally even if disposal throws.
            if (mVFSListener != null)
            {
                mVFSListener.dispose();
                mVFSListener = null;
            }
        }
        finally
        {
            super.deactivate();
            GetRevisionContentOperation.removeTmpFiles();
        }
    }

    public static VcsKey getKey()
    {
        return ourKey;
    }

    @NotNull
    public EditFileProvider getEditFileProvider() {
        return mEditFileProvider;
    }

    @Nullable
    public CheckinEnvironment getCheckinEnvironment()
    {
        // Returning null while disabled leaves the framework without a checkin environment for
        // this VCS.
        if (!isEnabled())
            return null;

        if (mCheckinEnvironment == null)
            mCheckinEnvironment = new PlasticCheckinEnvironment(this);

        return mCheckinEnvironment;
    }

    @Nullable
    public RollbackEnvironment getRollbackEnvironment()
    {
        // Like getChangeProvider, switches to the offline rollback environment while disabled and
        // keeps both instances.
        if (isEnabled())
        {
            if (mRollbackEnvironment == null)
                mRollbackEnvironment = new PlasticRollbackEnvironment(myProject);
            return mRollbackEnvironment;
        }
        else
        {
            if (mOfflineRollbackEnvironment == null)
                mOfflineRollbackEnvironment = new PlasticOfflineRollbackEnvironment(getProject());
            return mOfflineRollbackEnvironment;
        }
    }

    @Nullable
    public UpdateEnvironment getUpdateEnvironment()
    {
        if (!isEnabled())
            return null;

        if (mUpdateEnvironment == null)
            mUpdateEnvironment = new PlasticUpdateEnvironment(myProject);

        return mUpdateEnvironment;
    }

    @Nullable
    public VcsHistoryProvider getVcsHistoryProvider()
    {
        if (!isEnabled())
            return null;

        if (mHistoryProvider == null)
            mHistoryProvider = new PlasticHistoryProvider(getProject());
        return mHistoryProvider;
    }

    @Nullable
    public VcsHistoryProvider getVcsBlockHistoryProvider()
    {
        if (!isEnabled())
            return null;

        if (mHistoryForSelectionProvider == null)
            mHistoryForSelectionProvider = new PlasticHistoryForSelectionProvider(getProject());
        return mHistoryForSelectionProvider;
    }

    public AnnotationProvider getAnnotationProvider()
    {
        if (!isEnabled())
            return null;

        if (mAnnotationProvider == null)
            mAnnotationProvider = new PlasticAnnotationProvider(myProject);
        return mAnnotationProvider;
    }

    public DiffProvider getDiffProvider()
    {
        if (!isEnabled())
            return null;

        if (mDiffProvider == null)
            mDiffProvider = new PlasticDiffProvider(myProject);
        return mDiffProvider;
    }

    public boolean isVersionedDirectory(VirtualFile dir)
    {
        // Reports no directory as versioned.
        return false;
    }

    public boolean isEnabled()
    {
        // A project without settings counts as disabled.
        PlasticSettings settings = PlasticSettings.getSettings(myProject);
        return settings != null && settings.isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        // The offline listener is switched before the early return, so it follows the requested
        // state even when the stored state already matches it.
        setupOfflineChangeProviderListener(enabled);
        if ((getSettings().isEnabled() == enabled))
            return;

        // Disabling is applied at once; enabling goes through checkBindings, which can still leave
        // the VCS disabled if the roots or workspaces do not check out.
        if (!enabled)
        {
            internalSetEnabled(false);
            return;
        }
        checkBindings();
    }

    private void startChangesWatcher(@NotNull Project project) {
        try
        {
            // The project base path is used as the workspace path; without a workspace for it the
            // watcher is not started.
            String wkPath = project.getBasePath();
            GetWorkspaceFromPathCommand getWkCmd =
                    new GetWorkspaceFromPathCommand(wkPath);

            if (getWkCmd.execute() == null) {
                LOG.info("Unable to start the FileSystemWatcher outside a workspace: " + wkPath);
                return;
            }
            // Asks for all changes under the base path through the shared shell; any Plastic
            // failure is only logged.
            GetChangesCommand.getChanges(project.getBasePath(), GetChangesCommand.FIND_ALL_CHANGES, plasticEphemeralShell);
        } catch (PlasticException ex) {
            logException(ex);
        }
    }

    private void setupOfflineChangeProviderListener(boolean enabled)
    {
        if (mOfflineChangeProvider == null)
            return;

        // The offline provider listens only while the VCS is disabled.
        if (!enabled)
        {
            mOfflineChangeProvider.startListener();
            return;
        }

        mOfflineChangeProvider.stopListener();
    }

    private void checkBindings()
    {
        List<VcsException> errors = new ArrayList<>();

        // With no roots mapped to this VCS the plugin is disabled silently, without an error
        // dialog.
        if (!hasBindedModules())
        {
            internalSetEnabled(false);
            return;
        }

        try
        {
            // Refreshes the manager's list of local workspaces before asking it which of them
            // cover the project.
            WorkspaceInfo[] workspaces = QueryCommands.GetLocalWorkspaces();

            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(workspaces);

            List<WorkspaceInfo> info = PlasticManager.getInstance(myProject).getWorkspacesForProject();
            // Zero workspaces and several workspaces are each errors.
            if ((info == null) || (info.size() == 0))
                errors.add(getNoWorkspaceError());

            if ((info != null) && (info.size() > 1))
                errors.add(getMultipleWorkspaceError());

            // The orphan check is skipped for an empty list but runs for null or any non-empty
            // list; with two workspaces, errors gets the multiple-workspace error, the orphan
            // check still runs, and the disabled warning makes two entries, so the VCS ends
            // disabled.
            if ((info == null) || (info.size() > 0))
                checkOrphanModules();
        }
        catch (PlasticConnectionException connEx)
        {
            logException(connEx);
            onConnectionError(connEx);
            return;
        }
        catch (PlasticException ex)
        {
            logException(ex);
            errors.add(getGenericError(ex));
        }

        // Any error adds the disabled warning, and the VCS is enabled only when the list is empty;
        // showErrors is called either way.
        if (errors.size() > 0)
            errors.add(getDisabledWarning());

        internalSetEnabled(errors.size() == 0);
        AbstractVcsHelper.getInstance(myProject).showErrors(errors, "Plastic SCM");
    }

    private void checkOrphanModules() throws PlasticException
    {
        // Every root mapped to this VCS must resolve to a workspace; the first root that does not
        // ends the check with an exception naming it.
        for (VirtualFile module : ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this))
        {
            if (module != null)
            {
                if (PlasticManager.getInstance(myProject).getWorkspaceForVirtualFile(module) == null)
                    throw new PlasticException(bind("module.not.in.workspace", module.getName()));
            }
        }
    }

    private VcsException getDisabledWarning()
    {
        VcsException ex = new VcsException(bind("plastic.disabled.warning"));
        // Flagged as a warning so it is shown apart from the errors that caused the disabling.
        ex.setIsWarning(true);

        return ex;
    }

    private VcsException getGenericError(PlasticException reason)
    {
        return new VcsException(bind("error.encountered", reason.getMessage()));
    }

    private VcsException getNoWorkspaceError()
    {
        return new VcsException(bind("project.not.in.workspace"));
    }

    private VcsException getMultipleWorkspaceError()
    {
        return new VcsException(bind("multiple.workspaces"));
    }

    private void internalSetEnabled(final boolean enabled)
    {
        // The status bar update is queued on the UI thread before the early return, so the widget
        // is refreshed even when the stored state does not change.
        ApplicationManager.getApplication().invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                manageStatusBarControl(enabled);
            }
        });

        // When the state is unchanged, nothing is invalidated or marked dirty.
        if (getSettings().isEnabled() == enabled)
            return;

        getSettings().setEnabled(enabled);
        // Cached file status is dropped and every file is marked dirty so change lists are
        // recomputed under the new state.
        PlasticFile.invalidateFstat(myProject);

        VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
    }

    private void manageStatusBarControl(final boolean enabled)
    {
        StatusBar statusBar = WindowManager.getInstance().getIdeFrame(myProject).getStatusBar();
        // Disabling removes the widget; enabling adds it only if it is missing, so repeated
        // enabling does not add it twice, and then refreshes its text.
        if (!enabled)
        {
            statusBar.removeWidget(mStatusBar.ID());
            return;
        }
        if (statusBar.getWidget(mStatusBar.ID()) == null)
            statusBar.addWidget(mStatusBar, myProject);

        updateStatusText();
    }

    void updateStatusText()
    {
        // Reads the project's workspace through PlasticManager and queries what it is working on.
        final WorkspaceInfo wkInfo =
                PlasticManager.getInstance(myProject).getWorkspaceInfoForProject(myProject);

        GetWorkspaceWorkingInfoCommand wwi =
                new GetWorkspaceWorkingInfoCommand(wkInfo);

        try
        {
            final WorkspaceWorkingInfo workingInfo = wwi.execute();
            // Without working info both fields show "-".
            if (workingInfo == null)
            {
                mStatusBar.setBranch("-");
                mStatusBar.setMarker("-");
                return;
            }

            // working mode 1 is a branch, 2 is a label
            mStatusBar.setBranch(workingInfo.getWorkingMode() == 1 ?
                    workingInfo.getWorkingObjectName() : "-");
            mStatusBar.setMarker(workingInfo.getWorkingMode() == 2 ?
                    workingInfo.getWorkingObjectName() : "-");
        }
        catch(Exception e)
        {
            // Any failure of the query resets both fields to "-" and is logged.
            mStatusBar.setBranch("-");
            mStatusBar.setMarker("-");

            logException(e);
        }
    }

    PlasticSettings getSettings()
    {
        return PlasticSettings.getSettings(myProject);
    }

    public void onConnectionError(PlasticConnectionException ex)
    {
        // Builds a two-entry list, the connection error and the disabled warning, shows it, then
        // disables the VCS.
        List<VcsException> errors = new ArrayList<>();

        errors.add(new VcsException(bind("error.connection", ex.getMessage())));
        errors.add(getDisabledWarning());

        AbstractVcsHelper.getInstance(myProject).showErrors(
                errors, bind("dialog.title.plastic"));

        internalSetEnabled(false);
    }

    @Override
    public String getCmExePath()
    {
        // Supplies the path of the cm executable from the project settings as required by
        // IProviderInfo.
        return PlasticSettings.getSettings(myProject).getCmExePath();
    }

    public boolean hasBindedModules()
    {
        // A one-element array lets the anonymous Runnable hand its result back, since it can only
        // capture effectively final locals.
        final boolean[] result = new boolean[1];

        final AbstractVcs plasticPlugin = this;
        ApplicationManager.getApplication().runReadAction(new Runnable()
        {
            @Override
            public void run()
            {
                // The roots are read inside a read action; a null or empty array means no bound
                // modules.
                VirtualFile[] modules =
                        ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(plasticPlugin);
                result[0] = (modules != null) && (modules.length > 0);
            }
        });

        return result[0];
    }

    /**
     * Return true if Vcs operations like checkin or lock are allowed on the file Path.
     */
    @Override
    public boolean fileExistsInVcs(FilePath filePath)
    {
        return areVcsOperationsAllowed(filePath);
    }

    /**
     * Return true if Vcs operations like checkin or lock are allowed on the file Path and the Vcs is enabled.
     */
    @Override
    public boolean fileIsUnderVcs(FilePath filePath)
    {
        return isEnabled() && areVcsOperationsAllowed(filePath);
    }

    private boolean areVcsOperationsAllowed(FilePath filePath)
    {
        // A path without a VirtualFile never allows VCS operations.
        final VirtualFile virtualFile = filePath.getVirtualFile();
        if (virtualFile == null)
        {
            return false;
        }

        final PlasticFile plasticFile = PlasticFile.create(virtualFile);
        try {
            // The decision comes from the file's Plastic status; a failure reading it counts as
            // not allowed.
            final FStat stat = plasticFile.getFstat(myProject);
            if (stat.allowVcsOperation())
            {
                return true;
            }

            return false;
        } catch (VcsException e) {
            return false;
        }
    }

    public boolean isActive()
    {
        return ProjectLevelVcsManager.getInstance(myProject).checkVcsIsActive(this);
    }

    public void reloadWorkspaces()
    {
        try
        {
            // Reloads the local workspaces with the same connection handling as checkBindings;
            // other errors show one dialog and leave the enabled state as it was.
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
        }
        catch (PlasticConnectionException connEx)
        {
            logException(connEx);
            onConnectionError(connEx);
        }
        catch (PlasticException ex)
        {
            logException(ex);
            AbstractVcsHelper.getInstance(myProject).showError(
                    new VcsException(bind("error.loading.workspaces", ex.getMessage())),
                    bind("dialog.title.plastic"));
        }
    }

    static void removeReadOnlyAttribute(final VirtualFile vFile) throws VcsException
    {
        // The array carries an IOException out of the write action's Runnable so it can be
        // rethrown, wrapped in a VcsException, after the action ends.
        final IOException[] ex = new IOException[1];
        ApplicationManager.getApplication().runWriteAction(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
                }
                catch (IOException e)
                {
                    ex[0] = e;
                }
            }
        });

        if (ex[0] != null)
            throw new VcsException(ex[0]);
    }

    private void logException(Exception ex)
    {
        // Only the message is logged at error level; the full stack trace goes to the debug log.
        LOG.error("Plastic SCM plugin detected an error: ", ex.getMessage());
        LOG.debug("Stack trace:\n" + getStackTrace(ex));
    }

    private String getStackTrace(Throwable aThrowable)
    {
        // Renders the throwable's stack trace into a string through a PrintWriter over a
        // StringWriter.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result, true);
        aThrowable.printStackTrace(printWriter);
        printWriter.flush();
        result.flush();

        return result.toString();
    }

    static boolean isUnderPlastic(String path) throws PlasticException
    {
        // True when a workspace contains the path; lookup failures propagate to the caller.
        GetWorkspaceFromPathCommand cmd = new GetWorkspaceFromPathCommand(path);
        WorkspaceInfo wkInfo = cmd.execute();
        return wkInfo != null;
    }
}
