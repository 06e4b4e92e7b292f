/*
 * Connects Plastic SCM to the IDE's version control framework and creates its online or offline
 * providers on first use, choosing between them by whether the project's Plastic settings are
 * enabled. Activation opens project and application message bus connections, then subscribes to
 * VCS mapping changes, application activation and asynchronous file events. Deactivation
 * disconnects those connections and deletes temporary files. checkBindings queries local
 * workspaces, checks the project against them and enables or disables the integration through
 * internalSetEnabled. internalSetEnabled stores the new setting, drops cached file status, marks
 * everything dirty and shows or hides the status bar widget.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.FStat;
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
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.util.messages.MessageBusConnection;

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
   * Created once from VCSNAME and shared by every instance; getKey returns it.
   */
  private static final VcsKey ourKey = createKey(VCSNAME);

  private static final Logger LOG = Logger.getInstance("PLASTIC_VCS");

  private final PlasticEditFileProvider mEditFileProvider;
  private final BackgroundTaskQueue mTaskQueue;
  private final PlasticStatusBar mStatusBar;

  private MessageBusConnection mProjectConnection;
  private MessageBusConnection mAppConnection;

  private PlasticCheckinEnvironment mCheckinEnvironment;
  private PlasticRollbackEnvironment mRollbackEnvironment;
  private PlasticOfflineRollbackEnvironment mOfflineRollbackEnvironment;
  private PlasticChangeProvider mChangeProvider;
  private PlasticOfflineChangeProvider mOfflineChangeProvider;
  private PlasticHistoryProvider mHistoryProvider;
  private PlasticHistoryProvider mHistoryForSelectionProvider;
  private PlasticAnnotationProvider mAnnotationProvider;
  /**
   * Stays null if building the shell throws in the constructor; it is passed to the change
   * provider and the changes watcher as it stands.
   */
  private PlasticEphemeralShell plasticEphemeralShell;
  private PlasticVFSListener mVFSListener;
  private PlasticDiffProvider mDiffProvider;
  private PlasticUpdateEnvironment mUpdateEnvironment;

  public static PlasticVcs getInstance(Project project) {
    // The cast assumes that the VCS registered under VCSNAME is this class.
    return (PlasticVcs) ProjectLevelVcsManager.getInstance(project)
        .findVcsByName(VCSNAME);
  }

  public PlasticVcs(Project project) {
    super(project, VCSNAME);

    Localization.initialize();

    // Passes this instance as the IProviderInfo, whose onConnectionError is implemented below.
    EnvironmentManager.initialize(this);

    // Built here, unlike the other providers, so setupOfflineChangeProviderListener has a provider
    // to start or stop from the first call.
    mOfflineChangeProvider = new PlasticOfflineChangeProvider(project);

    mTaskQueue = new BackgroundTaskQueue(project, "PlasticSCM Operations");

    mEditFileProvider = new PlasticEditFileProvider(project);

    mStatusBar = new PlasticStatusBar();

    try {
      plasticEphemeralShell = PlasticEphemeralShell.build();
    } catch (PlasticException ex) {
      // A failed launch is only logged, so construction still finishes and the watcher task below
      // is still queued.
      LOG.error("Error launching Plastic Ephemeral Shell : ", ex.getMessage());
    }

    // Starting the watcher runs on the shared background queue, so the constructor does not wait
    // for Plastic commands; tasks passed to runTask wait behind it.
    mTaskQueue.run(new Task.Backgroundable(project, "Start Plastic SCM File Watcher") {
      @Override
      public void run(@NotNull ProgressIndicator progressIndicator) {
        startChangesWatcher(getProject());
      }
    });
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return VCSNAME;
  }

  @Nullable
  @Override
  public ChangeProvider getChangeProvider() {
    // The settings are read on every call, so the IDE gets the online or the offline provider
    // depending on the current state, and each kind is built only once.
    if (isEnabled()) {
      if (mChangeProvider == null) {
        mChangeProvider = new PlasticChangeProvider(this, plasticEphemeralShell);
      }

      return mChangeProvider;
    }

    if (mOfflineChangeProvider == null) {
      mOfflineChangeProvider = new PlasticOfflineChangeProvider(myProject);
    }

    return mOfflineChangeProvider;
  }

  @Override
  public void activate() {
    try {
      // Both connections must exist before the register calls below, which subscribe through them.
      mProjectConnection = myProject.getMessageBus().connect();
      mAppConnection = ApplicationManager.getApplication().getMessageBus().connect();

      registerVcsConfigurationChangeListener();
      registerApplicationActivationListener();
      registerVfsListener();
      checkBindings();
    } finally {
      // Runs in finally so the base class is activated even if a listener registration or
      // checkBindings throws.
      super.activate();
    }
  }

  @Override
  public void deactivate() {
    try {
      mProjectConnection.disconnect();
      mAppConnection.disconnect();

      mProjectConnection = null;
      mAppConnection = null;
      // Clearing the field lets the guard in registerVfsListener pass, so the next activate
      // registers a new listener.
      mVFSListener = null;
    } finally {
      super.deactivate();
      // Temporary files are removed after the base class deactivates, even if a disconnect throws.
      TemporaryFilesUtils.removeTmpFiles();
    }
  }

  @NotNull
  @Override
  public EditFileProvider getEditFileProvider() {
    return mEditFileProvider;
  }

  @Nullable
  @Override
  public CheckinEnvironment getCheckinEnvironment() {
    // Returning null while disabled means the IDE gets no commit support; update, history,
    // annotation and diff follow the same rule.
    if (!isEnabled())
      return null;

    if (mCheckinEnvironment == null) {
      mCheckinEnvironment = new PlasticCheckinEnvironment(this);
    }

    return mCheckinEnvironment;
  }

  @Nullable
  @Override
  public RollbackEnvironment getRollbackEnvironment() {
    // Rollback has an offline fallback, like the change provider, instead of returning null.
    if (isEnabled()) {
      if (mRollbackEnvironment == null) {
        mRollbackEnvironment = new PlasticRollbackEnvironment(this.myProject);
      }

      return mRollbackEnvironment;
    }

    if (mOfflineRollbackEnvironment == null) {
      mOfflineRollbackEnvironment = new PlasticOfflineRollbackEnvironment(getProject());
    }

    return mOfflineRollbackEnvironment;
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
  @Override
  public VcsHistoryProvider getVcsHistoryProvider() {
    if (!isEnabled())
      return null;

    if (mHistoryProvider == null) {
      mHistoryProvider = new PlasticHistoryProvider(getProject());
    }

    return mHistoryProvider;
  }

  @Nullable
  @Override
  public VcsHistoryProvider getVcsBlockHistoryProvider() {
    if (!isEnabled())
      return null;

    if (mHistoryForSelectionProvider == null) {
      // The field is typed PlasticHistoryProvider, so PlasticHistoryForSelectionProvider must
      // extend it.
      mHistoryForSelectionProvider = new PlasticHistoryForSelectionProvider(getProject());
    }

    return mHistoryForSelectionProvider;
  }

  @Override
  public AnnotationProvider getAnnotationProvider() {
    if (!isEnabled())
      return null;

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
    // No directory is reported as versioned here, so the roots come only from the project's VCS
    // mappings.
    return false;
  }

  public static VcsKey getKey() {
    return ourKey;
  }

  public void runTask(Task.Backgroundable task) {
    // Shares the queue with the watcher start, so tasks run one after another.
    mTaskQueue.run(task);
  }

  public boolean isEnabled() {
    PlasticSettings settings = PlasticSettings.getSettings(myProject);
    // Missing settings count as disabled.
    return settings != null && settings.isEnabled();
  }

  public void setEnabled(boolean value) {
    // Runs before the early return, so the offline listener is started or stopped even when the
    // stored state already equals value.
    setupOfflineChangeProviderListener(value);

    boolean isCurrentStateEnabled = getSettings().isEnabled();
    if (isCurrentStateEnabled == value)
      return;

    if (!value) {
      internalSetEnabled(false);
    } else {
      // Enabling is not applied directly: checkBindings enables only if the workspace checks pass.
      checkBindings();
    }
  }

  private void registerVcsConfigurationChangeListener() {
    mProjectConnection.subscribe(
        ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED,
        this::checkBindings);
  }

  /**
   * This guard stops repeated activate calls from adding a second listener. The listener is
   * registered with the project connection as its parent disposable, so the disconnect in
   * deactivate removes it.
   */
  private void registerVfsListener() {
    if (mVFSListener != null) {
      return;
    }

    mVFSListener = new PlasticVFSListener(myProject);
    VirtualFileManager.getInstance().addAsyncFileListener(mVFSListener, mProjectConnection);
  }

  private void registerApplicationActivationListener() {
    mAppConnection.subscribe(
        ApplicationActivationListener.TOPIC,
        new ApplicationActivationListener() {
          @Override
          public void applicationActivated(@NotNull IdeFrame ideFrame) {
            // The status refresh is moved onto the UI thread through invokeLater each time the IDE
            // window is activated.
            ApplicationManager.getApplication().invokeLater(
                () -> updateStatusText());
          }
        });
  }

  private void startChangesWatcher(@NotNull Project project) {
    try {
      String wkPath = project.getBasePath();
      GetWorkspaceFromPathCommand getWkCmd = new GetWorkspaceFromPathCommand(wkPath);

      // A null result means the base path is not inside a workspace, so no change scan is started.
      if (getWkCmd.execute() == null) {
        LOG.info("Unable to start the FileSystemWatcher outside a workspace: " + wkPath);
        return;
      }

      GetChangesCommand.getChanges(project.getBasePath(), GetChangesCommand.FIND_ALL_CHANGES, plasticEphemeralShell);
    }
    catch(PlasticException ex) {
      logException(ex);
    }
  }

  private void setupOfflineChangeProviderListener(boolean value) {
    if (mOfflineChangeProvider == null)
      return;

    // The offline listener runs only while the integration is disabled: false starts it and true
    // stops it.
    if (!value) {
      mOfflineChangeProvider.startListener();
    }
    else {
      mOfflineChangeProvider.stopListener();
    }
  }

  private void checkBindings() {
    List<VcsException> errors = new ArrayList<>();
    if (!hasBindedModules()) {
      // With no VCS roots mapped, the integration is disabled without showing any dialog.
      internalSetEnabled(false);
      return;
    }

    try {
      WorkspaceInfo[] workspaces = QueryCommands.GetLocalWorkspaces();
      // The fresh workspace list is stored in PlasticManager before the project and root lookups
      // below, which go through the same manager.
      PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(workspaces);

      List<WorkspaceInfo> info = PlasticManager.getInstance(myProject).getWorkspacesForProject();
      if (info == null || info.isEmpty())
        errors.add(getNoWorkspaceError());

      // For example, a project in two workspaces gets the multiple-workspaces error, then the
      // disabled warning below, and ends up disabled.
      if (info != null && info.size() > 1)
        errors.add(getMultipleWorkspaceError());

      // The orphan check is skipped only for an empty list; an exception it throws becomes a
      // generic error in the catch below.
      if (info == null || !info.isEmpty())
        checkOrphanModules();
    } catch (PlasticConnectionException connEx) {
      logException(connEx);
      onConnectionError(connEx);
      // Returns early because onConnectionError already shows its own dialog and disables the
      // integration.
      return;
    } catch (PlasticException ex) {
      logException(ex);
      errors.add(getGenericError(ex));
    }

    if (!errors.isEmpty())
      errors.add(getDisabledWarning());

    internalSetEnabled(errors.isEmpty());

    // Called even when errors is empty, which is the case after a fully successful check.
    AbstractVcsHelper.getInstance(myProject).showErrors(errors, "Plastic SCM");
  }

  private void checkOrphanModules() throws PlasticException {
    ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(myProject);

    // Stops at the first root that has no workspace, and the thrown message names that root.
    for (VirtualFile module : vcsManager.getRootsUnderVcs(this)) {
      if (module == null)
        continue;

      if (PlasticManager.getInstance(myProject).getWorkspaceForVirtualFile(module) == null)
        throw new PlasticException(
            Localization.bind("module.not.in.workspace", module.getName()));
    }
  }

  private VcsException getDisabledWarning() {
    VcsException ex = new VcsException(Localization.bind("plastic.disabled.warning"));
    // Marked as a warning so the dialog shows it apart from the errors above it.
    ex.setIsWarning(true);

    return ex;
  }

  private VcsException getGenericError(PlasticException reason) {
    return new VcsException(
        Localization.bind("error.encountered", reason.getMessage()));
  }

  private VcsException getNoWorkspaceError() {
    return new VcsException(Localization.bind("project.not.in.workspace"));
  }

  private VcsException getMultipleWorkspaceError() {
    return new VcsException(Localization.bind("multiple.workspaces"));
  }

  private void internalSetEnabled(boolean value) {
    // The widget update is scheduled on the UI thread on every call, even when the stored state
    // does not change.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        manageStatusBarControl(value);
      }
    });

    if (getSettings().isEnabled() == value) {
      // When the setting is unchanged, the early return skips cache invalidation and the full
      // rescan.
      return;
    }

    getSettings().setEnabled(value);

    // Cached file status is dropped before everything is marked dirty, so the rescan reads fresh
    // status.
    PlasticFile.invalidateFstat(myProject);
    VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
  }

  private void manageStatusBarControl(boolean value) {
    StatusBar statusBar = WindowManager.getInstance().getIdeFrame(myProject).getStatusBar();
    if (!value) {
      // Disabling removes the widget; enabling adds it only if it is missing, so repeated calls
      // never add a second one.
      statusBar.removeWidget(mStatusBar.ID());
      return;
    }

    if (statusBar.getWidget(mStatusBar.ID()) == null) {
      statusBar.addWidget(mStatusBar, myProject);
    }

    updateStatusText();
  }

  public void updateStatusText() {
    WorkspaceInfo wkInfo = PlasticManager.getInstance(myProject).getWorkspaceInfo();
    // Looks up the workspace from PlasticManager each time, so the text follows the latest
    // workspace list.
    GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);

    try {
      WorkspaceWorkingInfo workingInfo = wwi.execute();
      if (workingInfo == null) {
        mStatusBar.setBranch("-");
        mStatusBar.setMarker("-");
        return;
      }

      // working mode 1 is a branch, 2 is a marker
      mStatusBar.setBranch(workingInfo.getWorkingMode() == 1 ?
          workingInfo.getWorkingObjectName() : "-");

      // For example, mode 2 with object name X gives branch "-" and marker X; any other mode gives
      // "-" for both.
      mStatusBar.setMarker(workingInfo.getWorkingMode() == 2 ?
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

  @Override
  public void onConnectionError(PlasticConnectionException ex) {
    List<VcsException> errors = new ArrayList<>();

    errors.add(new VcsException(Localization.bind("error.connection", ex.getMessage())));
    // The connection error is followed by the disabled warning, and the integration is then
    // disabled.
    errors.add(getDisabledWarning());

    AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));
    internalSetEnabled(false);
  }

  public String getCmExePath() {
    PlasticSettings plasticSettings = PlasticSettings.getSettings(myProject);
    // Returns null when the project has no Plastic settings.
    return plasticSettings != null ? plasticSettings.getCmExePath() : null;
  }

  public boolean hasBindedModules() {
    // The one-element array lets the runnable hand its result back; runReadAction runs it before
    // returning.
    final boolean[] result = new boolean[1];

    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        VirtualFile[] modules = ProjectLevelVcsManager.getInstance(
            PlasticVcs.this.myProject).getRootsUnderVcs(PlasticVcs.this);

        // A null or empty root list both mean no modules are bound.
        result[0] = (modules != null && modules.length > 0);
      }
    });

    return result[0];
  }

  public boolean fileExistsInVcs(FilePath filePath) {
    // Does not check whether the integration is enabled, unlike fileIsUnderVcs.
    return areVcsOperationsAllowed(filePath);
  }

  public boolean fileIsUnderVcs(FilePath filePath) {
    return isEnabled() && areVcsOperationsAllowed(filePath);
  }

  private boolean areVcsOperationsAllowed(FilePath filePath) {
    VirtualFile virtualFile = filePath.getVirtualFile();
    // A path with no virtual file, such as one not on disk, is never allowed.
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
    try {
      // Refreshes only the stored workspace list; unlike checkBindings, it does not enable or
      // disable the integration.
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

  static void removeReadOnlyAttribute(final VirtualFile vFile) throws VcsException {
    final IOException[] ex = new IOException[1];
    // Changing the attribute must happen inside a write action; the IOException is stored in the
    // array because Runnable cannot throw checked exceptions, then rethrown as a VcsException once
    // the action ends.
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

    if (ex[0] != null)
      throw new VcsException(ex[0]);
  }

  private void logException(Exception ex) {
    // The error level gets only the message; the full stack trace is written only at debug level.
    LOG.error("Plastic SCM plugin detected an error: ", ex.getMessage());
    LOG.debug("Stack trace:\n" + getStackTrace(ex));
  }

  private String getStackTrace(Throwable ex) {
    StringWriter sw = new StringWriter();
    // The writer is created with autoflush and flushed again before the buffer is read, so the
    // whole trace is in the string.
    PrintWriter pw = new PrintWriter(sw, true);
    ex.printStackTrace(pw);
    pw.flush();
    sw.flush();
    return sw.toString();
  }
}
