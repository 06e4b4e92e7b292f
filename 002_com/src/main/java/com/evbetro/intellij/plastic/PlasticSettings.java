/*
 * Per-project settings for the plugin, persisted in the workspace file as the component's own
 * bean: getState hands back this object and loadState copies the loaded values into it. They hold
 * the enabled flag, the cm executable path and two revert options. Changing the path, or switching
 * the plugin on, ends the running PlasticShell through onSettingsChanged; switching on also
 * replays the VcsOperationLog. The client config file location is asked from cm on demand and
 * cached until the path changes.
 */
package com.evbetro.intellij.plastic;

import com.evbetro.intellij.operations.VcsOperationLog;
import com.evbetro.plastic.commands.GetConfigCommand;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import static com.evbetro.intellij.i18n.Localization.bind;

@State(
        name = "Plastic.Settings",
        storages = {
                @Storage(
                        id="PlasticSettings",
                        file = "$WORKSPACE_FILE$")}
)
public class PlasticSettings
        implements PersistentStateComponent<PlasticSettings> {
    public static PlasticSettings getSettings(Project project) {
        return ServiceManager.getService(project,
                PlasticSettings.class);
    }

    // Leaves mProject null, so only the project-aware constructor gives setEnabled a project for
    // the operation log.
    public PlasticSettings()
    {
        this(null);
    }

    public PlasticSettings(Project project)
    {
        mProject = project;
        mbEnabled = true;
        mbRevertUnchanged = true;
        mbRevertBeforeUpdate = true;
        // The default path is probed on disk at construction and overwritten by loadState when
        // saved settings exist.
        mPath = getDefaultPlasticPath();
    }

    @Override
    public PlasticSettings getState() {
        return this;
    }

    @Override
    public void loadState(PlasticSettings state) {
        // Values are copied into this instance instead of replacing it, so holders of the service
        // keep seeing current settings; mProject is final and stays as constructed.
        XmlSerializerUtil.copyBean(state, this);
    }

    public boolean isEnabled() {
        return mbEnabled;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change acts: switching off just records the flag, and switching on clears
        // the shell and then replays the log.
        if (mbEnabled == enabled)
            return;

        mbEnabled = enabled;

        if (!mbEnabled)
            return;

        onSettingsChanged();
        VcsOperationLog.getInstance(mProject).replayLog();
    }

    public String getCmExePath() {
        return mPath;
    }

    public void setCmExePath(String path)
    {
        // Setting the same path again is a no-op; a new path drops the cached config file so the
        // next request asks cm again.
        if ((mPath != null) && mPath.equals(path))
            return;

        mPath = path;
        mClientConfigFile = null;
        onSettingsChanged();
    }

    public boolean getNeedRevertUnchanged() {
        return mbRevertUnchanged;
    }

    public void setNeedRevertUnchanged(boolean bRevertUnchanged) {
        mbRevertUnchanged = bRevertUnchanged;
    }

    public boolean getRevertBeforeUpdate() {
        return mbRevertBeforeUpdate;
    }

    public void setRevertBeforeUpdate(boolean bRevertBeforeUpdate) {
        mbRevertBeforeUpdate = bRevertBeforeUpdate;
    }

    public static String getDefaultPlasticPath() {
        String[] paths =
                SystemInfo.isWindows
                        ? DEFAULT_WINDOWS_PATHS
                        : DEFAULT_UNIX_PATHS;

        String cmpath =
                SystemInfo.isWindows
                        ? DEFAULT_WINDOWS_PLASTIC
                        : DEFAULT_UNIX_PLASTIC;

        // Candidate directories are tried in order, and the first existing one wins; for example,
        // on Unix with no /usr/bin/cm but an existing /opt/plasticscm5/client/cm, that second
        // absolute path is returned.
        for (String path : paths) {
            File file = new File(path, cmpath);

            if (file.exists())
                return file.getAbsolutePath();
        }

        // When no candidate exists, only the bare executable name is returned.
        return cmpath;
    }

    public void onSettingsChanged() {
        cleanShell();
    }

    public synchronized File getClientConfigFile() {
        // A failed lookup leaves the field null, so it is retried on the next call; synchronized
        // keeps concurrent callers from racing on the field.
        if (mClientConfigFile == null) {
            String clientConfigPath = getClientConfigPath();

            if (clientConfigPath != null)
                mClientConfigFile = new File(clientConfigPath);
        }

        return mClientConfigFile;
    }

    private void cleanShell() {
        try {
            PlasticShell.endShell();
        } catch (Exception e) {
            // Errors from ending the shell are shown to the user rather than propagated to the
            // caller.
            Messages.showErrorDialog(
                    e.getMessage(),
                    bind("plastic.exception"));
        }
    }

    @Nullable
    private String getClientConfigPath() {
        // Asks cm for its configured location value; any failure, such as an unusable cm path,
        // yields null.
        GetConfigCommand command =
                new GetConfigCommand("location");

        try {
            command.execute();
            return command.getParameterValue();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private boolean mbEnabled = true;
    private String mPath;
    // Null means not yet resolved or resolution failed; cleared by setCmExePath.
    private File mClientConfigFile;
    private boolean mbRevertUnchanged = true;
    private boolean mbRevertBeforeUpdate = true;
    private final Project mProject;

    @NonNls private final static String[] DEFAULT_WINDOWS_PATHS = {
            "C:\\Archivos de Programa\\PlasticSCM5\\client",
            "C:\\Program Files\\PlasticSCM5\\client"
    };

    @NonNls private final static String[] DEFAULT_UNIX_PATHS = {
            "/usr/bin",
            "/opt/plasticscm5/client",
            "/usr/local/bin"
    };

    @NonNls private final static String DEFAULT_UNIX_PLASTIC = "cm";
    @NonNls private final static String DEFAULT_WINDOWS_PLASTIC = "cm.exe";
}
