/*
 * Holds the per-project plugin settings (enabled flag, cm executable path and two revert flags),
 * which IntelliJ persists in the workspace file by reading this object as its own state and
 * copying loaded fields back into it. Changing the path, or switching the plugin from disabled to
 * enabled, calls PlasticShell.endShell. Enabling also replays the project's VcsOperationLog. The
 * client config file is found lazily by running GetConfigCommand with "location", and it is cached
 * until the path changes.
 */
package com.evbetro.intellij.plastic;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.VcsOperationLog;
import com.evbetro.plastic.commands.GetConfigCommand;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
    name = "Plastic.Settings",
    storages = @Storage("$WORKSPACE_FILE$")
)
public class PlasticSettings implements PersistentStateComponent<PlasticSettings>
{
    /**
     * Fetches the project-level service, so callers for one project read and write the same
     * instance.
     */
    public static PlasticSettings getSettings(Project project)
    {
        return project.getService(PlasticSettings.class);
    }

    public PlasticSettings()
    {
        this(null);
    }

    public PlasticSettings(Project project)
    {
        mProject = project;

        // Defaults: the plugin is enabled, both revert flags are on, and the path comes from a
        // search of the standard install directories.
        mbEnabled = true;
        mbRevertUnchanged = true;
        mbRevertBeforeUpdate = true;

        mPath = getDefaultPlasticPath();
    }

    @Override
    public PlasticSettings getState()
    {
        // Returning this lets the serializer read the live fields directly.
        return this;
    }

    @Override
    public void loadState(@NotNull PlasticSettings state)
    {
        // Copies the loaded values onto this instance instead of replacing it, so existing
        // references see them.
        XmlSerializerUtil.copyBean(state, this);
    }

    /**
     * get whether the plastic plugin is enabled
     *
     * @return true if plastic operation is enabled
     */
    public boolean isEnabled()
    {
        return mbEnabled;
    }

    /**
     * set enabled plastic plugin
     *
     * @param enabled plastic operation enabled
     */
    public void setEnabled(boolean enabled)
    {
        // A repeated value returns at once, so no shell restart or log replay runs.
        if (mbEnabled == enabled)
            return;

        mbEnabled = enabled;

        // Disabling only stores the flag. Only a false-to-true change ends the shell and then
        // replays the log, in that order.
        if (!mbEnabled)
            return;

        onSettingsChanged();

        VcsOperationLog.getInstance(mProject).replayLog();
    }

    /**
     * get client command line executable (cm) path and comman name
     *
     * @return path to executable to client command console executable (cm) path
     */
    public String getCmExePath()
    {
        return mPath;
    }

    /**
     * set client command line executable (cm) path
     * cm.exe can be placed manually, or choose it by running client configuration wizard
     *
     * @param path client command line executable (cm) path
     */
    public void setCmExePath(String path)
    {
        // A null current path counts as changed for any new value, including null.
        if (mPath != null && mPath.equals(path))
            return;

        mPath = path;

        // Dropping the cache makes the next getClientConfigFile call run the location query again.
        mClientConfigFile = null;

        onSettingsChanged();
    }

    public boolean getNeedRevertUnchanged()
    {
        return mbRevertUnchanged;
    }

    public void setNeedRevertUnchanged(boolean bRevertUnchanged)
    {
        mbRevertUnchanged = bRevertUnchanged;
    }

    public boolean getRevertBeforeUpdate()
    {
        return mbRevertBeforeUpdate;
    }

    public void setRevertBeforeUpdate(boolean bRevertBeforeUpdate)
    {
        mbRevertBeforeUpdate = bRevertBeforeUpdate;
    }

    /**
     * This function must call every time when plugin settings changed
     */
    public void onSettingsChanged()
    {
        //We need to force clean shell.
        cleanShell();
    }

    /**
     * A null result is not cached, so after a failed lookup every later call retries the command.
     */
    public synchronized File getClientConfigFile()
    {
        if (mClientConfigFile == null)
        {
            String configPath = getClientConfigPath();
            if (configPath != null)
                mClientConfigFile = new File(configPath);
        }

        return mClientConfigFile;
    }

    /**
     * The first existing candidate wins; for example, on Unix with /usr/bin/cm missing but
     * /opt/plasticscm5/client/cm present, that absolute path is returned, and with none present
     * the bare "cm" is returned.
     */
    static String getDefaultPlasticPath()
    {
        String[] paths = SystemInfo.isWindows ? DEFAULT_WINDOWS_PATHS : DEFAULT_UNIX_PATHS;
        String cmpath = SystemInfo.isWindows ? DEFAULT_WINDOWS_PLASTIC : DEFAULT_UNIX_PLASTIC;

        for (String p : paths)
        {
            File f = new File(p, cmpath);
            if (f.exists())
                return f.getAbsolutePath();
        }

        return cmpath;
    }

    private void cleanShell()
    {
        try
        {
            PlasticShell.endShell();
        } catch (Exception e)
        {
            // The failure is shown to the user and swallowed, so the calling setter still
            // completes.
            Messages.showErrorDialog(e.getMessage(), Localization.bind("plastic.exception"));
        }
    }

    @Nullable
    private String getClientConfigPath()
    {
        // Any exception from executing or reading the command becomes null.
        GetConfigCommand cm = new GetConfigCommand("location");

        try
        {
            cm.execute();
            return cm.getParameterValue();
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Array order sets search priority in getDefaultPlasticPath.
     */
    @NonNls
    private static final String[] DEFAULT_WINDOWS_PATHS = {"C:\\Archivos de Programa\\PlasticSCM5\\client", "C:\\Program Files\\PlasticSCM5\\client"};
    @NonNls
    private static final String[] DEFAULT_UNIX_PATHS = {"/usr/bin", "/opt/plasticscm5/client", "/usr/local/bin"};
    @NonNls
    private static final String DEFAULT_UNIX_PLASTIC = "cm";
    @NonNls
    private static final String DEFAULT_WINDOWS_PLASTIC = "cm.exe";

    private final Project mProject;
    private String mPath;
    private boolean mbEnabled;
    private boolean mbRevertUnchanged;
    private boolean mbRevertBeforeUpdate;
    /**
     * Lazily filled cache; null means not resolved yet or reset by setCmExePath.
     */
    private File mClientConfigFile;

}
