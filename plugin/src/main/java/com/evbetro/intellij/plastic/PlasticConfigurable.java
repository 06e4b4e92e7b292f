/*
 * Settings page that shows a PlasticVcsPanel for a project. createComponent builds the panel and
 * loads the stored settings, and isModified, apply and reset all delegate to it. mPanel stays null
 * until createComponent runs, so those three calls depend on it being called first.
 */
package com.evbetro.intellij.plastic;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class PlasticConfigurable implements Configurable
{
    public PlasticConfigurable(Project project)
    {
        mProject = project;
    }

    @Nls
    public String getDisplayName()
    {
        return "PlasticSCM";
    }

    public Icon getIcon() { return null; }

    public String getHelpTopic() { return "project.propVCSSupport.VCSs.Plastic"; }

    public JComponent createComponent()
    {
        // Each call builds a new panel and fills it from saved settings before handing it to the
        // IDE.
        mPanel = new PlasticVcsPanel(mProject);
        mPanel.loadSettings();
        return mPanel.getPanel();
    }

    public boolean isModified()
    {
        return mPanel.isModified();
    }

    public void apply() throws ConfigurationException
    {
        mPanel.saveSettings();
    }

    public void reset()
    {
        mPanel.loadSettings();
    }

    public void disposeUIResources()
    {
    }

    private PlasticVcsPanel mPanel;
    private final Project mProject;
}
