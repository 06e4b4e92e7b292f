package com.evbetro.intellij.plastic;

import com.evbetro.intellij.application.PlasticVcs;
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

import static com.evbetro.intellij.i18n.Localization.bind;

public class PlasticVcsPanel {
    public PlasticVcsPanel(Project project) {
        mProject = project;
        $$$setupUI$$$();
        labCmPath.setText(bind("select.cmpath"));
        mTestCMButton.setText(bind("test.cmpath"));
        mEnabledCheckBox.setText(bind("enabled.plugin"));
        mConfigureButton.setText(bind("wizard.button"));

        mTestCMButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String currentCmPath = mCMPathField.getText();
                if (currentCmPath.isEmpty()) {
                    Messages.showErrorDialog(
                            bind("error.cant.testconnect.empty"),
                            bind("dialog.title.plastic"));
                    return;
                }
                try {
                    PlasticShell.testConnection(currentCmPath);
                }
                catch (Exception ex) {
                    Messages.showErrorDialog(
                            bind("error.testconnect", ex.getMessage()),
                            bind("dialog.title.plastic"));
                    return;
                }
                Messages.showInfoMessage(
                        bind("cmpath.ok"),
                        bind("dialog.title.plastic"));
            }
        });

        mCMPathField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File selectedFile =
                        FileBrowser.FileChooserDescriptor(mProject,
                                bind("select.cmpath.title"),
                                bind("select.cmpath"));

                if (selectedFile == null)
                    return;

                mCMPathField.setText(selectedFile.getPath());
            }
        });

        mConfigureButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    WizardCommand.launchWizard(mCMPathField.getText());
                } catch (Exception ex) {
                    Messages.showErrorDialog(
                            bind("error.wizard", ex.getMessage()),
                            bind("dialog.title.plastic"));
                    return;
                }
            }
        });
    }

    public boolean isModified() {
        return (mSettings.isEnabled() != mEnabledCheckBox.isSelected()) ||
                (!mSettings.getCmExePath().equals(mCMPathField.getText()));
    }

    public void loadSettings() {
        mSettings = PlasticSettings.getSettings(mProject);
        mCMPathField.setText(mSettings.getCmExePath());
        mEnabledCheckBox.setSelected(mSettings.isEnabled());
    }

    public void saveSettings() {
        if (!isModified())
            return;

        saveCmExecutable();
        enabledPlugin();
    }

    private void saveCmExecutable() {
        String cmPath = mCMPathField.getText();

        if (cmPath.isEmpty()) {
            cmPath = mSettings.getDefaultPlasticPath();
            invalidCmMessage(
                    bind("cm.path.not.empty"),
                    cmPath);
        }

        try {
            PlasticShell.testConnection(cmPath);
        } catch (PlasticInvalidCmException ex) {
            cmPath = mSettings.getDefaultPlasticPath();
            invalidCmMessage(
                    bind("error.testconnect", ex.getMessage()),
                    cmPath);
        } catch (Exception ex) {}

        mSettings.setCmExePath(cmPath);
    }

    private void invalidCmMessage(String problem, String validCm) {
        Messages.showWarningDialog(
                problem + "\n" + bind("assuming", validCm),
                bind("dialog.title.plastic"));
    }

    private void enabledPlugin() {
        boolean connectionStatus = mSettings.isEnabled();

        PlasticVcs.getInstance(mProject)
                .setEnabled(mEnabledCheckBox.isSelected());

        if (!connectionStatus && !mSettings.isEnabled() && mEnabledCheckBox.isSelected()) {
            Messages.showErrorDialog(mProject,
                    bind("error.connection.withoutdetail"),
                    bind("dialog.title.plastic"));
            mEnabledCheckBox.setSelected(mSettings.isEnabled());
        }
    }

    public JComponent getPanel() {
        return mSettingsPanel;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mSettingsPanel = panel1;
        mCMPathField = new TextFieldWithBrowseButton();
        panel1.add(mCMPathField, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(4, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mTestCMButton = new JButton();
        mTestCMButton.setText("Test command");
        mTestCMButton.setMnemonic('T');
        mTestCMButton.setDisplayedMnemonicIndex(0);
        panel1.add(mTestCMButton, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null));
        labCmPath = new JLabel();
        labCmPath.setText("Select path to client command line executable (cm):");
        panel1.add(labCmPath, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, 0, null, new Dimension(131, 14), null));
        mConfigureButton = new JButton();
        mConfigureButton.setText("Configure Client");
        mConfigureButton.setMnemonic('C');
        mConfigureButton.setDisplayedMnemonicIndex(0);
        panel1.add(mConfigureButton, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null));
        mEnabledCheckBox = new JCheckBox();
        mEnabledCheckBox.setText("Plastic SCM plugin is enabled");
        mEnabledCheckBox.setMnemonic('E');
        mEnabledCheckBox.setDisplayedMnemonicIndex(22);
        panel1.add(mEnabledCheckBox, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mSettingsPanel;
    }

    private TextFieldWithBrowseButton mCMPathField;
    private JPanel mSettingsPanel;
    private JLabel labCmPath;
    private JButton mTestCMButton;
    private final Project mProject;
    private JCheckBox mEnabledCheckBox;
    private JButton mConfigureButton;
    private PlasticSettings mSettings;
}
