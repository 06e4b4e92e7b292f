/*
 * Connects a project to Plastic SCM as an IntelliJ version control system, handing the IDE lazily
 * created providers and choosing online or offline variants from the enabled flag in
 * PlasticSettings. That flag is decided by checkBindings, which loads the local workspaces and
 * requires the project's mapped roots to sit in exactly one workspace. internalSetEnabled stores
 * the result, invalidates cached file status, marks everything dirty and refreshes the status bar
 * widget on the UI thread. The constructor queues a background scan of changes and subscribes to
 * directory mapping changes and application activation, both of which lead back to these checks.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticConfigurable;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.intellij.ui.PlasticStatusBar;
import com.evbetro.intellij.utils.TemporaryFilesUtils;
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
import com.intellij.openapi.application.ApplicationActivationListener;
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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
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

public class PlasticVcs extends AbstractVcs implements IProviderInfo {
    public static final String VCSNAME = "PlasticSCM";
    /**
     * Created once per class load and shared by every project instance; getKey returns it.
     */
    private static final VcsKey ourKey = createKey(VCSNAME);
    /**
     * Created in activate and disposed and nulled in deactivate, so null here means the VCS is not
     * active.
     */
    private PlasticVFSListener mVFSListener;
    /**
     * Final and built in the constructor, so getEditFileProvider never returns null.
     */
    private final PlasticEditFileProvider mEditFileProvider;
    private PlasticConfigurable mPlasticConfigurable;
    private PlasticChangeProvider mChangeProvider;
    /**
     * Built eagerly in the constructor, unlike the online providers, so
     * setupOfflineChangeProviderListener can start or stop its listener before the IDE ever asks
     * for a change provider.
     */
    private PlasticOfflineChangeProvider mOfflineChangeProvider;
    private PlasticCheckinEnvironment mCheckinEnvironment;
    private PlasticRollbackEnvironment mRollbackEnvironment;
    private PlasticOfflineRollbackEnvironment mOfflineRollbackEnvironment;
    private PlasticHistoryProvider mHistoryProvider;
    /**
     * Holds a PlasticHistoryForSelectionProvider under its base type; see
     * getVcsBlockHistoryProvider.
     */
    private PlasticHistoryProvider mHistoryForSelectionProvider;
    private PlasticAnnotationProvider mAnnotationProvider;
    private PlasticDiffProvider mDiffProvider;
    /**
     * Runs queued tasks one after another in the background; runTask lets other classes in the
     * package use the same queue.
     */
    private BackgroundTaskQueue mTaskQueue;
    private PlasticStatusBar mStatusBar;

    private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");

    /**
     * Stays null if build fails; it is then passed as-is to PlasticChangeProvider and
     * GetChangesCommand.
     */
    private PlasticEphemeralShell plasticEphemeralShell;

    public PlasticVcs(final Project project) {
        super(project, VCSNAME);
        // Localization is initialised first because later steps, including the error messages in
        // checkBindings, bind localized strings.
        Localization.Init();
        EnvironmentManager.initialize(this);
        mOfflineChangeProvider = new PlasticOfflineChangeProvider(project);
        mTaskQueue = new BackgroundTaskQueue(project, "PlasticSCM Operations");
        mEditFileProvider = new PlasticEditFileProvider(project);
        mStatusBar = new PlasticStatusBar();

        // A failed shell launch is only logged, and construction carries on without a shell.
        try {
            plasticEphemeralShell = PlasticEphemeralShell.build();
        } catch (PlasticException ex) {
            LOG.error("Error launching Plastic Ephemeral Shell : ", ex.getMessage());
        }

        // The workspace lookup and change scan go through the task queue so they do not block
        // project opening.
        mTaskQueue.run(new Task.Backgroundable(project, "Start Plastic SCM File Watcher") {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                startChangesWatcher(getProject());
            }
        });

        registerVcsConfigurationChangeListener(project);
        registerApplicationActivationListener();
    }

    void registerVcsConfigurationChangeListener(Project project) {
        // Adding or removing directory mappings re-runs checkBindings, which may switch the VCS on
        // or off.
        project.getMessageBus().connect().subscribe(ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED,
                new VcsListener() {
                    public void directoryMappingChanged() {
                        checkBindings();
                    }
                });
    }

    void registerApplicationActivationListener()
    {
        // Connecting with myProject as parent ties this subscription to the project's lifetime.
        ApplicationManager.getApplication().getMessageBus().connect(myProject).subscribe(
                ApplicationActivationListener.TOPIC,
                new ApplicationActivationListener() {
                    @Override
                    public void applicationActivated(@NotNull IdeFrame ideFrame) {
                        // Deferred onto the event dispatch thread because updateStatusText changes
                        // the status bar widget.
                        ApplicationManager.getApplication().invokeLater(
                                () -> updateStatusText());
                    }
                });
    }

    void runTask(final Task.Backgroundable task) {
        mTaskQueue.run(task);
    }

    public static PlasticVcs getInstance(final Project project) {
        // Returns null when no VCS named VCSNAME is registered for the project.
        return (PlasticVcs) ProjectLevelVcsManager.getInstance(project).findVcsByName(VCSNAME);
    }

    @Override
    @NotNull
    public Project getProject() {
        return super.getProject();
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return VCSNAME;
    }

    public Configurable getConfigurable() {
        // Created on first request and reused afterwards.
        if (mPlasticConfigurable == null) {
            mPlasticConfigurable = new PlasticConfigurable(myProject);
        }
        return mPlasticConfigurable;
    }

    @Override
    @Nullable
    public ChangeProvider getChangeProvider() {
        // The enabled flag is re-read on every call, so toggling it switches between the two
        // cached providers without rebuilding them; the shell is captured only when the online
        // provider is first built.
        if (isEnabled()) {
            if (mChangeProvider == null) {
                mChangeProvider = new PlasticChangeProvider(this, plasticEphemeralShell);
            }
            return mChangeProvider;
        } else {
            if (mOfflineChangeProvider == null) {
                mOfflineChangeProvider = new PlasticOfflineChangeProvider(myProject);
            }
            return mOfflineChangeProvider;
        }
    }

    @Override
    public void activate() {
        try {
            // The listener is created only once, and checkBindings runs before super.activate; the
            // finally block still runs super.activate if the check throws.
            if (mVFSListener == null) {
                mVFSListener = new PlasticVFSListener(myProject);
            }

            checkBindings();
        } finally {
            super.activate();
        }
    }

    @Override
    public void deactivate() {
        try {
            if (mVFSListener != null) {
                mVFSListener.dispose();
                mVFSListener = null;
            }
        } finally {
            super.deactivate();
            // Temporary files are removed after deactivation even if disposing the listener
            // throws.
            TemporaryFilesUtils.removeTmpFiles();
        }
    }

    public static VcsKey getKey() {
        return ourKey;
    }

    @NotNull
    @Override
    public EditFileProvider getEditFileProvider() {
        return mEditFileProvider;
    }

    @Override
    @Nullable
    public CheckinEnvironment getCheckinEnvironment() {
        // Check-in, history, block history, annotation and diff return null when disabled, while
        // the change and rollback providers fall back to offline variants.
        if (!isEnabled()) {
            return null;
        }

        if (mCheckinEnvironment == null) {
            mCheckinEnvironment = new PlasticCheckinEnvironment(this);
        }
        return mCheckinEnvironment;
    }

    @Override
    @Nullable
    public RollbackEnvironment getRollbackEnvironment() {
        if (isEnabled()) {
            if (mRollbackEnvironment == null) {
                mRollbackEnvironment = new PlasticRollbackEnvironment(myProject);
            }
            return mRollbackEnvironment;
        } else {
            if (mOfflineRollbackEnvironment == null) {
                mOfflineRollbackEnvironment = new PlasticOfflineRollbackEnvironment(getProject());
            }
            return mOfflineRollbackEnvironment;
        }
    }

    @Override
    @Nullable
    public VcsHistoryProvider getVcsHistoryProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mHistoryProvider == null) {
            mHistoryProvider = new PlasticHistoryProvider(getProject());
        }
        return mHistoryProvider;
    }

    @Override
    @Nullable
    public VcsHistoryProvider getVcsBlockHistoryProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mHistoryForSelectionProvider == null) {
            mHistoryForSelectionProvider = new PlasticHistoryForSelectionProvider(getProject());
        }
        return mHistoryForSelectionProvider;
    }

    @Override
    public AnnotationProvider getAnnotationProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mAnnotationProvider == null) {
            mAnnotationProvider = new PlasticAnnotationProvider(myProject);
        }
        return mAnnotationProvider;
    }

    @Override
    public DiffProvider getDiffProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mDiffProvider == null) {
            mDiffProvider = new PlasticDiffProvider(myProject);
        }
        return mDiffProvider;
    }

    @Override
    public boolean isVersionedDirectory(VirtualFile dir) {
        // Reports no directory as versioned.
        return false;
    }

    public boolean isEnabled() {
        PlasticSettings settings = PlasticSettings.getSettings(myProject);
        // Missing settings count as disabled.
        return settings != null && settings.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // The offline listener is toggled before the unchanged-state check, so it is adjusted even
        // when the flag already matches.
        setupOfflineChangeProviderListener(enabled);

        boolean isCurrentStateEnabled = getSettings().isEnabled();
        if (isCurrentStateEnabled == enabled) {
            return;
        }

        // Disabling is applied directly, but enabling goes through checkBindings, which can still
        // leave the VCS disabled; for example, enabled=true with no mapped roots ends in
        // internalSetEnabled(false).
        if (!enabled) {
            internalSetEnabled(false);
            return;
        }

        checkBindings();
    }

    /**
     * Only scans for changes when the project base path resolves to a workspace; otherwise it logs
     * and returns, and Plastic errors are only logged.
     */
    private void startChangesWatcher(@NotNull Project project) {
        try {
            String wkPath = project.getBasePath();

            GetWorkspaceFromPathCommand getWkCmd = new GetWorkspaceFromPathCommand(wkPath);
            WorkspaceInfo wkInfo = getWkCmd.execute();
            if (wkInfo == null) {
                LOG.info("Unable to start the FileSystemWatcher outside a workspace: " + wkPath);
                return;
            }

            GetChangesCommand.getChanges(
                    project.getBasePath(), GetChangesCommand.FIND_ALL_CHANGES, plasticEphemeralShell);
        } catch (PlasticException ex) {
            logException(ex);
        }
    }

    private void setupOfflineChangeProviderListener(boolean enabled) {
        if (mOfflineChangeProvider == null) {
            return;
        }

        // The offline listener runs only while the VCS is disabled: false starts it and true stops
        // it.
        if (!enabled) {
            mOfflineChangeProvider.startListener();
        } else {
            mOfflineChangeProvider.stopListener();
        }
    }

    private void checkBindings() {
        List<VcsException> errors = new ArrayList<>();

        // With no roots mapped to this VCS it disables quietly, without showing any error.
        if (!hasBindedModules()) {
            internalSetEnabled(false);
            return;
        }

        try {
            // The fetched workspaces are stored in PlasticManager before asking which ones belong
            // to this project.
            WorkspaceInfo[] workspaces = QueryCommands.GetLocalWorkspaces();
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(workspaces);
            List<WorkspaceInfo> info = PlasticManager.getInstance(myProject).getWorkspacesForProject();
            // Zero workspaces adds a no-workspace error, more than one adds a multiple-workspace
            // error, and orphan checking runs for null or non-empty lists; one workspace with
            // every root inside it leaves errors empty.
            if (info == null || info.size() == 0) {
                errors.add(getNoWorkspaceError());
            }
            if (info != null && info.size() > 1) {
                errors.add(getMultipleWorkspaceError());
            }
            if (info == null || info.size() > 0) {
                // An orphan root throws PlasticException, which the second catch turns into a
                // generic error.
                checkOrphanModules();
            }
        } catch (PlasticConnectionException connEx) {
            logException(connEx);
            onConnectionError(connEx);
            return;
        } catch (PlasticException ex) {
            logException(ex);
            errors.add(getGenericError(ex));
        }

        // Any error appends the disabled warning, and enabled is set only when the list is empty.
        if (errors.size() > 0) {
            errors.add(getDisabledWarning());
        }

        internalSetEnabled(errors.size() == 0);

        // Called even with an empty list.
        AbstractVcsHelper.getInstance(myProject).showErrors(errors, "Plastic SCM");
    }

    private void checkOrphanModules() throws PlasticException {
        // Stops at the first non-null root that has no workspace and names that root in the
        // exception.
        for (VirtualFile module : ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this)) {
            if (module == null) {
                continue;
            }
            if (PlasticManager.getInstance(myProject).getWorkspaceForVirtualFile(module) == null) {
                throw new PlasticException(Localization.bind("module.not.in.workspace", module.getName()));
            }
        }
    }

    private VcsException getDisabledWarning() {
        VcsException ex = new VcsException(Localization.bind("plastic.disabled.warning"));
        // Marked as a warning so it is shown apart from the real errors it accompanies.
        ex.setIsWarning(true);
        return ex;
    }

    private VcsException getGenericError(PlasticException reason) {
        return new VcsException(Localization.bind("error.encountered", reason.getMessage()));
    }

    private VcsException getNoWorkspaceError() {
        return new VcsException(Localization.bind("project.not.in.workspace"));
    }

    private VcsException getMultipleWorkspaceError() {
        return new VcsException(Localization.bind("multiple.workspaces"));
    }

    private void internalSetEnabled(final boolean enabled) {
        // The status bar update is queued on every call, even when the stored flag does not
        // change.
        ApplicationManager.getApplication().invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        manageStatusBarControl(enabled);
                    }
                });

        // Returns early when the flag already matches, so the cache invalidation and dirty marking
        // below happen only on an actual change.
        if (getSettings().isEnabled() == enabled) {
            return;
        }
        getSettings().setEnabled(enabled);
        PlasticFile.invalidateFstat(myProject);
        // Marking everything dirty makes the IDE rescan through whichever provider, online or
        // offline, the new flag selects.
        VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
    }

    private void manageStatusBarControl(boolean enabled) {
        StatusBar statusBar = WindowManager.getInstance().getIdeFrame(myProject).getStatusBar();
        // Disabling removes the widget, and enabling adds it only when absent, so repeated calls
        // do not stack widgets.
        if (!enabled) {
            statusBar.removeWidget(mStatusBar.ID());
            return;
        }

        if (statusBar.getWidget(mStatusBar.ID()) == null) {
            statusBar.addWidget(mStatusBar, myProject);
        }
        updateStatusText();
    }

    public void updateStatusText() {
        // Uses the workspace currently held by PlasticManager, which checkBindings or
        // reloadWorkspaces fill in.
        WorkspaceInfo wkInfo = PlasticManager.getInstance(myProject).getWorkspaceInfo();
        GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);
        try {
            WorkspaceWorkingInfo workingInfo = wwi.execute();

            // Without working info both fields show "-".
            if (workingInfo == null) {
                mStatusBar.setBranch("-");
                mStatusBar.setMarker("-");
                return;
            }

            // working mode 1 is a branch, 2 is a marker
            mStatusBar.setBranch(
                    workingInfo.getWorkingMode() == 1 ?
                            workingInfo.getWorkingObjectName() : "-");

            mStatusBar.setMarker(
                    workingInfo.getWorkingMode() == 2 ?
                            workingInfo.getWorkingObjectName() : "-");
        } catch (Exception e) {
            mStatusBar.setBranch("-");
            mStatusBar.setMarker("-");
            logException(e);
        }
    }

    PlasticSettings getSettings() {
        return PlasticSettings.getSettings(myProject);
    }

    public void onConnectionError(PlasticConnectionException ex) {
        // The connection error and disabled warning are shown together, then the VCS is disabled.
        List<VcsException> errors = new ArrayList<>();
        errors.add(new VcsException(Localization.bind("error.connection", ex.getMessage())));
        errors.add(getDisabledWarning());
        AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));
        internalSetEnabled(false);
    }

    public String getCmExePath() {
        PlasticSettings plasticSettings = PlasticSettings.getSettings(myProject);
        // Null when the project has no settings.
        return plasticSettings != null ? plasticSettings.getCmExePath() : null;
    }

    public boolean hasBindedModules() {
        // The one-element array lets the read-action Runnable hand back its result; runReadAction
        // runs synchronously, so result[0] is set before it is returned.
        final boolean[] result = new boolean[1];
        final AbstractVcs plasticPlugin = this;
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            public void run() {
                VirtualFile[] modules = ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(plasticPlugin);
                result[0] = modules != null && modules.length > 0;
            }
        });
        return result[0];
    }

    public boolean fileExistsInVcs(FilePath filePath) {
        // Unlike fileIsUnderVcs, this ignores the enabled flag and relies only on the file's
        // status.
        return areVcsOperationsAllowed(filePath);
    }

    public boolean fileIsUnderVcs(FilePath filePath) {
        return isEnabled() && areVcsOperationsAllowed(filePath);
    }

    private boolean areVcsOperationsAllowed(FilePath filePath) {
        VirtualFile virtualFile = filePath.getVirtualFile();
        // A path with no virtual file, such as one missing from disk, is never allowed.
        if (virtualFile == null) {
            return false;
        }
        PlasticFile plasticFile = PlasticFile.create(virtualFile);
        try {
            FStat stat = plasticFile.getFstat(myProject);
            if (stat.allowVcsOperation()) {
                return true;
            }
        } catch (VcsException e) {
            // silently ignore
        }
        return false;
    }

    public boolean isActive() {
        return ProjectLevelVcsManager.getInstance(myProject).checkVcsIsActive(this);
    }

    public void reloadWorkspaces() {
        // Refreshes only the cached workspace list and does not re-run the binding checks; a
        // connection failure still disables the VCS.
        try {
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
        } catch (PlasticConnectionException connEx) {
            logException(connEx);
            onConnectionError(connEx);
        } catch (PlasticException ex) {
            logException(ex);
            AbstractVcsHelper.getInstance(myProject).showError(
                    new VcsException(Localization.bind("error.loading.workspaces", ex.getMessage())),
                    Localization.bind("dialog.title.plastic"));
        }
    }

    static void removeReadOnlyAttribute(VirtualFile vFile) throws VcsException {
        final IOException[] ex = new IOException[1];
        // Changing file attributes needs a write action; the IOException is stored in the array
        // because Runnable cannot throw it, and is rethrown as VcsException once the action has
        // finished.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                try {
                    ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
                } catch (IOException e) {
                    ex[0] = e;
                }
            }
        });

        if (ex[0] != null) {
            throw new VcsException(ex[0]);
        }
    }

    private void logException(Exception ex) {
        // Only the message goes to the error log, and the full stack trace appears only at debug
        // level.
        LOG.error("Plastic SCM plugin detected an error: ", ex.getMessage());
        LOG.debug("Stack trace:\n" + getStackTrace(ex));
    }

    /**
     * Renders the stack trace into a string so it can go into a single debug log entry.
     */
    private String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    static boolean isUnderPlastic(String path) throws PlasticException {
        // True when the lookup finds a workspace for the path; Plastic errors propagate to the
        // caller.
        GetWorkspaceFromPathCommand cmd = new GetWorkspaceFromPathCommand(path);
        WorkspaceInfo wkInfo = cmd.execute();
        return wkInfo != null;
    }
}
