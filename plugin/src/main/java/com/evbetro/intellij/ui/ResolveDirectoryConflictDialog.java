package com.evbetro.intellij.ui;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.merge.actions.ActionsToResolveInfo;
import com.evbetro.intellij.ui.merge.actions.DirectoryConflictLocalizationFactory;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class ResolveDirectoryConflictDialog extends DialogWrapper {
    private JPanel contentPane;
    private JLabel explanationLabel;
    private JLabel sourceLabel;
    private JLabel sourceActionLabel;
    private JLabel destinationLabel;
    private JLabel destinationActionLabel;
    private JLabel chooseActionLabel;
    private JRadioButton actionKeepSource;
    private JRadioButton actionKeepDestination;
    private JRadioButton actionRename;
    private JTextField mRenameTextBox;

    private ActionsToResolveInfo actionsInfo;

    public ResolveDirectoryConflictDialog(Component parent, DirectoryConflict conflict) {
        super(parent, false);

        $$$setupUI$$$();

        setTitle(conflict.getConflictUserInfo().getConflictTitle());
        init();

        explanationLabel.setText(conflict.getConflictUserInfo().getConflictExplanation());

        sourceLabel.setText(Localization.bind("merge.dirconflict.dialog.source"));
        sourceActionLabel.setText(conflict.getConflictUserInfo().getSourceOperation());

        destinationLabel.setText(Localization.bind("merge.dirconflict.dialog.destination"));
        destinationActionLabel.setText(conflict.getConflictUserInfo().getDestinationOperation());

        this.actionsInfo = DirectoryConflictLocalizationFactory.getResolveActionPossibilities(conflict);

        actionKeepSource.setText(actionsInfo.getActionText(0));
        actionKeepSource.setSelected(true);

        actionKeepDestination.setText(actionsInfo.getActionText(1));

        if (!conflict.allowsRenameAction()) {
            actionRename.setVisible(false);
            mRenameTextBox.setVisible(false);

            return;
        }

        actionRename.setText(actionsInfo.getActionText(2));
        actionRename.setSelected(true);
        actionKeepSource.setSelected(false);

        chooseActionLabel.setText(Localization.bind("merge.dirconflict.dialog.chooseaction"));

        mRenameTextBox.setText(proposeNewItemName(conflict, "dst"));

        mRenameTextBox.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                validateFields();
            }
        });

        ActionListener validation = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateFields();
            }
        };
        actionRename.addActionListener(validation);
        actionKeepSource.addActionListener(validation);
        actionKeepDestination.addActionListener(validation);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    protected JComponent createCenterPanel() {
        return contentPane;
    }

    private String proposeNewItemName(DirectoryConflict conflict, String suffix) {
        String oldFileName = getOldItemFileName(conflict);
        String name = getFileNameWithoutExtension(oldFileName);
        String extension = getExtension(oldFileName);

        return "".equals(extension) ? name + "_" + suffix : name + "_" + suffix + "." + extension;
    }

    private String getOldItemFileName(DirectoryConflict mergeConflict) {
        if (mergeConflict == null)
            return "";

        File dstFile = new File(mergeConflict.getDestinationOperation().getPath());

        return dstFile.getName();
    }

    private String getFileNameWithoutExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");

        if (pos == -1)
            return fileName;

        return fileName.substring(0, pos);
    }

    private String getExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");

        if (pos == -1)
            return "";

        return fileName.substring(pos + 1, fileName.length());
    }

    private void validateFields() {
        if (actionRename.isSelected() && "".equals(mRenameTextBox.getText())) {
            getOKAction().setEnabled(false);
            setErrorText(Localization.bind("merge.dirconflict.dialog.error.emptyfield"));

            return;
        }

        setErrorText(null);
        getOKAction().setEnabled(true);
    }

    @Override
    protected void doOKAction() {
        if (actionKeepSource.isSelected()) {
            actionsInfo.setSelectedAction(0);
        } else if (actionKeepDestination.isSelected()) {
            actionsInfo.setSelectedAction(1);
        } else {
            actionsInfo.setSelectedAction(2);
            actionsInfo.setNewName(mRenameTextBox.getText());
        }

        super.doOKAction();
    }

    public ActionsToResolveInfo getResolveInfo() {
        return actionsInfo;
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
        panel1.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        chooseActionLabel = new JLabel();
        chooseActionLabel.setText("Choose action");
        panel1.add(chooseActionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        actionKeepSource = new JRadioButton();
        actionKeepSource.setText("Keep source");
        panel1.add(actionKeepSource, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        actionKeepDestination = new JRadioButton();
        actionKeepDestination.setText("Keep destination");
        panel1.add(actionKeepDestination, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        actionRename = new JRadioButton();
        actionRename.setText("Rename");
        panel1.add(actionRename, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mRenameTextBox = new JTextField();
        panel1.add(mRenameTextBox, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        sourceLabel = new JLabel();
        sourceLabel.setText("Source");
        panel1.add(sourceLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        sourceActionLabel = new JLabel();
        sourceActionLabel.setText("Source action");
        panel1.add(sourceActionLabel, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        destinationLabel = new JLabel();
        destinationLabel.setText("Destination");
        panel1.add(destinationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        destinationActionLabel = new JLabel();
        destinationActionLabel.setText("Destination action");
        panel1.add(destinationActionLabel, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 10, 0), -1, -1, false, false));
        contentPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        explanationLabel = new JLabel();
        explanationLabel.setText("Explanation");
        panel2.add(explanationLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(actionKeepSource);
        buttonGroup.add(actionKeepDestination);
        buttonGroup.add(actionRename);
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
