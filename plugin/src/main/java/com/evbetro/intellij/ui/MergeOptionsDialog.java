package com.evbetro.intellij.ui;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.merge.MergeOptions;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;

public class MergeOptionsDialog extends DialogWrapper {
    private JPanel contentPane;
    private JRadioButton buttonContributorBoth;
    private JRadioButton buttonContributorDestination;
    private JRadioButton buttonContributorSource;
    private JRadioButton buttonResolutionMergeTool;
    private JRadioButton buttonResolutionTryAuto;
    private JRadioButton buttonAncestorAuto;
    private JRadioButton buttonAncestorUserDefined;
    private JTextField csetTextbox;
    private JPanel panelContributor;
    private JPanel panelResolutionMethod;
    private JPanel panelAncestor;
    private JLabel labelMessage;

    private JRadioButton[] contributorsRadioButton;
    private JRadioButton[] resolutionRadioButton;
    private JRadioButton[] ancestorRadioButton;

    private MergeOptions mMergeOptions;

    public MergeOptionsDialog(Component parent, MergeOptions mergeOptions) {
        super(parent, false);

        $$$setupUI$$$();

        mMergeOptions = new MergeOptions();

        setTitle(Localization.bind("merge.options.dialog.windowtitle"));
        init();

        labelMessage.setText(Localization.bind("merge.options.dialog.message"));

        mMergeOptions.setCustomAncestor(mergeOptions.getCustomAncestor());
        mMergeOptions.setAncestorMode(mergeOptions.getAncestorMode());
        mMergeOptions.setContributors(mergeOptions.getContributors());
        mMergeOptions.setResolutionMethod(mergeOptions.getResolutionMethod());

        panelContributor.setBorder(BorderFactory.createTitledBorder(Localization.bind("merge.options.dialog.group.contributors")));
        buttonContributorBoth.setText(Localization.bind("merge.options.dialog.group.contributors.both"));
        buttonContributorDestination.setText(Localization.bind("merge.options.dialog.group.contributors.dst"));
        buttonContributorSource.setText(Localization.bind("merge.options.dialog.group.contributors.src"));

        panelResolutionMethod.setBorder(BorderFactory.createTitledBorder(Localization.bind("merge.options.dialog.group.resolution")));
        buttonResolutionMergeTool.setText(Localization.bind("merge.options.dialog.group.resolution.mergetool"));
        buttonResolutionTryAuto.setText(Localization.bind("merge.options.dialog.group.resolution.tryauto"));

        panelAncestor.setBorder(BorderFactory.createTitledBorder(Localization.bind("merge.options.dialog.group.ancestor")));
        buttonAncestorAuto.setText(Localization.bind("merge.options.dialog.group.ancestor.auto"));
        buttonAncestorUserDefined.setText(Localization.bind("merge.options.dialog.group.ancestor.userdefined"));

        contributorsRadioButton = new JRadioButton[]{buttonContributorBoth,
                buttonContributorDestination, buttonContributorSource};
        resolutionRadioButton = new JRadioButton[]{buttonResolutionMergeTool,
                buttonResolutionTryAuto};
        ancestorRadioButton = new JRadioButton[]{buttonAncestorAuto,
                buttonAncestorUserDefined};

        csetTextbox.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                validateFields();
            }
        });

        buttonAncestorUserDefined.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                csetTextbox.setEnabled(true);
                csetTextbox.requestFocus();
                setContributorsButtonsEnablement(false);

                validateFields();
            }
        });

        buttonAncestorAuto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setContributorsButtonsEnablement(true);

                csetTextbox.setEnabled(false);

                validateFields();
            }
        });

        setButtonSelection();
    }

    private void setContributorsButtonsEnablement(boolean enabled){
        buttonContributorBoth.setEnabled(enabled);
        buttonContributorDestination.setEnabled(enabled);
        buttonContributorSource.setEnabled(enabled);
    }

    protected void validateFields() {
        if (buttonAncestorUserDefined.isSelected() && !isValidCesetNumber()) {
            getOKAction().setEnabled(false);
            setErrorText(Localization.bind("merge.options.dialog.group.ancestor.nocset"));
            return;
        }

        setErrorText(null);
        getOKAction().setEnabled(true);
    }

    private boolean isValidCesetNumber() {
        if ("".equals(csetTextbox.getText()))
            return false;

        try {
            long typedCset = Long.parseLong(csetTextbox.getText());

            if (typedCset < 0)
                return false;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setButtonSelection() {
        clearSelection();

        contributorsRadioButton[mMergeOptions.getContributors()].setSelected(true);
        resolutionRadioButton[mMergeOptions.getResolutionMethod()].setSelected(true);
        ancestorRadioButton[mMergeOptions.getAncestorMode()].setSelected(true);

        if (buttonAncestorUserDefined.isSelected()) {
            csetTextbox.setText(mMergeOptions.getCustomAncestor());
            csetTextbox.setEnabled(true);
            setContributorsButtonsEnablement(false);
            validateFields();
        } else {
            csetTextbox.setEnabled(false);
        }
    }

    private void clearSelection() {
        for (JRadioButton btn : contributorsRadioButton)
            btn.setSelected(false);

        for (JRadioButton btn : resolutionRadioButton)
            btn.setSelected(false);

        for (JRadioButton btn : ancestorRadioButton)
            btn.setSelected(false);
    }

    @Override
    protected JComponent createCenterPanel() {
        return contentPane;
    }

    @Override
    protected void doOKAction() {
        setContributor();
        setResolutionMethod();
        setAncestor();

        super.doOKAction();
    }

    private void setAncestor() {
        if (buttonAncestorAuto.isSelected()) {
            mMergeOptions.setAncestorMode(0);
            mMergeOptions.setCustomAncestor("");
            return;
        }

        mMergeOptions.setAncestorMode(1);
        mMergeOptions.setCustomAncestor(csetTextbox.getText().trim());
    }

    private void setResolutionMethod() {
        for (int i = 0; i < resolutionRadioButton.length; i++) {
            if (resolutionRadioButton[i].isSelected()) {
                mMergeOptions.setResolutionMethod(i);
                return;
            }
        }
    }

    private void setContributor() {
        for (int i = 0; i < contributorsRadioButton.length; i++) {
            if (contributorsRadioButton[i].isSelected()) {
                mMergeOptions.setContributors(i);
                return;
            }
        }
    }

    public MergeOptions getMergeOptions() {
        return mMergeOptions;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelContributor = new JPanel();
        panelContributor.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panelContributor, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelContributor.setBorder(BorderFactory.createTitledBorder(null, "Contributor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonContributorBoth = new JRadioButton();
        buttonContributorBoth.setText("Both");
        panelContributor.add(buttonContributorBoth, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonContributorDestination = new JRadioButton();
        buttonContributorDestination.setText("Destination");
        panelContributor.add(buttonContributorDestination, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonContributorSource = new JRadioButton();
        buttonContributorSource.setText("Source");
        panelContributor.add(buttonContributorSource, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panelResolutionMethod = new JPanel();
        panelResolutionMethod.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panelResolutionMethod, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelResolutionMethod.setBorder(BorderFactory.createTitledBorder(null, "Resolution method", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonResolutionMergeTool = new JRadioButton();
        buttonResolutionMergeTool.setText("Merge tool");
        panelResolutionMethod.add(buttonResolutionMergeTool, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonResolutionTryAuto = new JRadioButton();
        buttonResolutionTryAuto.setText("Try auto");
        panelResolutionMethod.add(buttonResolutionTryAuto, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        panelAncestor = new JPanel();
        panelAncestor.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panelAncestor, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panelAncestor.setBorder(BorderFactory.createTitledBorder(null, "Ancestor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonAncestorAuto = new JRadioButton();
        buttonAncestorAuto.setText("Auto");
        panelAncestor.add(buttonAncestorAuto, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonAncestorUserDefined = new JRadioButton();
        buttonAncestorUserDefined.setText("User defined");
        panelAncestor.add(buttonAncestorUserDefined, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        csetTextbox = new JTextField();
        panelAncestor.add(csetTextbox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        labelMessage = new JLabel();
        labelMessage.setText("Message");
        contentPane.add(labelMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(buttonContributorBoth);
        buttonGroup.add(buttonContributorDestination);
        buttonGroup.add(buttonContributorSource);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(buttonResolutionMergeTool);
        buttonGroup.add(buttonResolutionTryAuto);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(buttonAncestorAuto);
        buttonGroup.add(buttonAncestorUserDefined);
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
