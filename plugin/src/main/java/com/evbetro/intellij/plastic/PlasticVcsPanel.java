package com.evbetro.intellij.plastic;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.FileBrowser;
import com.evbetro.plastic.commands.WizardCommand;
import com.evbetro.plastic.core.PlasticInvalidCmException;
import com.evbetro.plastic.core.PlasticShell;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PlasticVcsPanel
{
    PlasticVcsPanel(Project project)
    {
        mProject = project;

        $$$setupUI$$$();

        labCmPath.setText(Localization.bind("select.cmpath"));
        mTestCMButton.setText(Localization.bind("test.cmpath"));
        mEnabledCheckBox.setText(Localization.bind("enabled.plugin"));
        mConfigureButton.setText(Localization.bind("wizard.button"));


        mTestCMButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String currentCmPath = mCMPathField.getText();

                if (currentCmPath.isEmpty())
                {
                    Messages.showErrorDialog(Localization.bind("error.cant.testconnect.empty"), Localization.bind("dialog.title.plastic"));
                    return;
                }

                try
                {
                    PlasticShell.testConnection(currentCmPath);
                } catch (Exception ex)
                {
                    Messages.showErrorDialog(Localization.bind("error.testconnect", ex.getMessage()), Localization.bind("dialog.title.plastic"));
                    return;
                }

                Messages.showInfoMessage(Localization.bind("cmpath.ok"), Localization.bind("dialog.title.plastic"));
            }
        });

        mCMPathField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File selectedFile = FileBrowser.FileChooserDescriptor(mProject, Localization.bind("select.cmpath.title"), Localization.bind("select.cmpath"));

                if (selectedFile == null)
                    return;

                mCMPathField.setText(selectedFile.getPath());
            }
        });

        mConfigureButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    WizardCommand.launchWizard(mCMPathField.getText());
                } catch (Exception ex)
                {
                    Messages.showErrorDialog(Localization.bind("error.wizard", ex.getMessage()), Localization.bind("dialog.title.plastic"));
                }
            }
        });
    }

    boolean isModified()
    {
        return (mSettings.isEnabled() != mEnabledCheckBox.isSelected() ||
                !mSettings.getCmExePath().equals(mCMPathField.getText()));
    }

    void loadSettings()
    {
        mSettings = PlasticSettings.getSettings(mProject);
        mCMPathField.setText(mSettings.getCmExePath());
        mEnabledCheckBox.setSelected(mSettings.isEnabled());
    }

    void saveSettings()
    {
        if (!isModified())
            return;

        saveCmExecutable();

        enabledPlugin();
    }

    JComponent getPanel()
    {
        return mSettingsPanel;
    }

    private void saveCmExecutable()
    {
        //Test if valid cm command is inserted
        String cmPath = mCMPathField.getText();

        if (cmPath.isEmpty())
        {
            cmPath = PlasticSettings.getDefaultPlasticPath();
            invalidCmMessage(Localization.bind("cm.path.not.empty"), cmPath);
        }

        try
        {
            PlasticShell.testConnection(cmPath);
        } catch (PlasticInvalidCmException ex)
        {
            //Plastic path is wrong. Warn User
            cmPath = PlasticSettings.getDefaultPlasticPath();
            invalidCmMessage(Localization.bind("error.testconnect", ex.getMessage()), cmPath);
        } catch (Exception e)
        {
            //Another error. Don't care
        }

        mSettings.setCmExePath(cmPath);

    }

    private void invalidCmMessage(String problem, String validCm)
    {
        Messages.showWarningDialog(problem + "\n" + Localization.bind("assuming", validCm), Localization.bind("dialog.title.plastic"));
    }

    private void enabledPlugin()
    {
        boolean wasEnabled = mSettings.isEnabled();
        PlasticVcs.getInstance(mProject).setEnabled(mEnabledCheckBox.isSelected());

        if (wasEnabled == true || mSettings.isEnabled() == true || !mEnabledCheckBox.isSelected())
            return;

        Messages.showErrorDialog(mProject, Localization.bind("error.connection.withoutdetail"), Localization.bind("dialog.title.plastic"));

        mEnabledCheckBox.setSelected(mSettings.isEnabled());
    }

    private JPanel mSettingsPanel;
    private TextFieldWithBrowseButton mCMPathField;
    private JButton mTestCMButton;
    private JButton mConfigureButton;
    private JCheckBox mEnabledCheckBox;
    private JLabel labCmPath;

    private final Project mProject;
    private PlasticSettings mSettings;

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()
    {
        mSettingsPanel = new JPanel();
        mSettingsPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mCMPathField = new TextFieldWithBrowseButton();
        mSettingsPanel.add(mCMPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK + GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mSettingsPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW + GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        mTestCMButton = new JButton();
        mTestCMButton.setText("Test command");
        mTestCMButton.setMnemonic('T');
        mTestCMButton.setDisplayedMnemonicIndex(0);
        mSettingsPanel.add(mTestCMButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        labCmPath = new JLabel();
        labCmPath.setText("Select path to client command line executable (cm):");
        mSettingsPanel.add(labCmPath, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(131, 14), null, 0, false));
        mConfigureButton = new JButton();
        mConfigureButton.setText("Configure Client");
        mConfigureButton.setMnemonic('C');
        mConfigureButton.setDisplayedMnemonicIndex(0);
        mSettingsPanel.add(mConfigureButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mEnabledCheckBox = new JCheckBox();
        mEnabledCheckBox.setText("Plastic SCM plugin is enabled");
        mEnabledCheckBox.setMnemonic('E');
        mEnabledCheckBox.setDisplayedMnemonicIndex(22);
        mSettingsPanel.add(mEnabledCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$()
    {
        return mSettingsPanel;
    }
}
