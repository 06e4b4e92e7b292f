package com.evbetro.intellij.ui;

import com.evbetro.core.merge.IFindMergeListener;
import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.intellij.ui.merge.ConflictsMenu;
import com.evbetro.intellij.ui.merge.DirConflictsMenu;
import com.evbetro.intellij.ui.merge.DirConflictsModelBuilder;
import com.evbetro.intellij.ui.merge.FileConflictsMenu;
import com.evbetro.intellij.ui.merge.FileConflictsModelBuilder;
import com.evbetro.intellij.ui.merge.MergeOptions;
import com.evbetro.intellij.ui.merge.SolvedConflictsStorer;
import com.evbetro.intellij.ui.merge.actions.ResolveDirectoryConflictAction;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

public class MergeDialog extends DialogWrapper implements IFindMergeListener {
  private JPanel contentPane;
  private JButton buttonFindMerge;
  private JButton buttonMerge;
  private TreeTable mFileConflicts;
  private TreeTable mDirConflicts;
  private JLabel dirConflictsLabel;
  private JLabel itemsToMergeLabel;
  private JLabel itemsToMergeExplanation;
  private JButton buttonOptions;
  private JButton closeButton;

  private MergeController mController;
  private Project mProject;
  private SolvedConflictsStorer mSolvedConflictsStore;
  private MergeOptions mMergeOptions;

  public MergeDialog(Project project, MergeController mergeController) {
    super(project, true);

    mProject = project;
    mController = mergeController;

    $$$setupUI$$$();
    super.init();

    setTitle(Localization.bind("merge.title"));
    super.setCancelButtonText(Localization.bind("close"));
    super.setOKActionEnabled(false);

    buttonMerge.setEnabled(false);
    buttonFindMerge.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (isAnySolvedConflict() && userRefusesToRunFindMerge()) {
          return;
        }
        onFindMerge();
      }
    });

    buttonMerge.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onMerge();
      }
    });

    buttonOptions.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showMergeOptions();
      }
    });

    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        MergeDialog.this.close(DialogWrapper.CANCEL_EXIT_CODE);
        mController.dispose();
      }
    });

    mFileConflicts.getEmptyText().setText("");
    mDirConflicts.getEmptyText().setText("");

    pack();

    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        onFindMerge();
      }
    }, ModalityState.stateForComponent(getContentPane()));
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    return new Action[0];
  }

  @Override
  protected JComponent createCenterPanel() {
    return contentPane;
  }

  @Override
  public void notifyEndFindMerge() {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        if (mController.hasErrors()) {
          Messages.showErrorDialog(mProject,
              mController.getError().getMessage(), Localization.bind("merge.title"));
        }

        mFileConflicts.setModel(
            new ListTreeTableModelOnColumns(
                FileConflictsModelBuilder.create(mController),
                FileConflictsModelBuilder.createColumns(mController)));
        mFileConflicts.setRootVisible(false);

        mDirConflicts.setModel(
            new ListTreeTableModelOnColumns(
                DirConflictsModelBuilder.create(mController, mSolvedConflictsStore),
                DirConflictsModelBuilder.createColumns(mSolvedConflictsStore)));
        mDirConflicts.setRootVisible(false);

        enableButtons();
        updateLabels();
      }
    }, ModalityState.stateForComponent(getContentPane()));
  }

  @Override
  public void notifyEndMerge() {
    onFindMerge();
  }

  private boolean isAnySolvedConflict() {
    return !mSolvedConflictsStore.isEmpty();
  }

  private boolean userRefusesToRunFindMerge() {
    int confirmation = Messages.showOkCancelDialog(
        mProject,
        Localization.bind(
            "merge.confirmfindmerge.message",
            Integer.toString(mSolvedConflictsStore.count()),
            System.getProperty("line.separator")),
        Localization.bind("merge.confirmfindmerge.caption"),
        Localization.bind("ok"),
        Localization.bind("cancel"), null);

    return confirmation != Messages.OK;
  }

  private void createUIComponents() {
    mSolvedConflictsStore = new SolvedConflictsStorer();
    mMergeOptions = new MergeOptions();

    mController.registerFindMergeListener(this);

    mDirConflicts = new TreeTableView(new ListTreeTableModelOnColumns(
        new DefaultMutableTreeNode(""),
        DirConflictsModelBuilder.createColumns(mSolvedConflictsStore)));
    mDirConflicts.setRootVisible(false);

    mFileConflicts = new TreeTableView(new ListTreeTableModelOnColumns(
        new DefaultMutableTreeNode(""),
        FileConflictsModelBuilder.createColumns(mController)));
    mFileConflicts.setRootVisible(false);

    new FileConflictsMenu(mProject, mFileConflicts);

    new DirConflictsMenu(mDirConflicts, mController, mSolvedConflictsStore);

    mDirConflicts.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Object selection = ConflictsMenu.getSelection(mDirConflicts.getTree());
        DirectoryConflict dirConflict = selection instanceof DirectoryConflict ? (DirectoryConflict) selection : null;

        if (dirConflict != null && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
          ResolveDirectoryConflictAction action = new ResolveDirectoryConflictAction(
              (Component) e.getSource(),
              dirConflict,
              mController,
              mSolvedConflictsStore);

          action.run();
        }
      }
    });
  }

  private void showMergeOptions() {
    MergeOptionsDialog mergeOptionsDialog = new MergeOptionsDialog(getContentPane(), mMergeOptions);
    mergeOptionsDialog.show();

    if (mergeOptionsDialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
      return;
    }

    MergeOptions newMergeOptions = mergeOptionsDialog.getMergeOptions();

    if (hasChangedAncestorModeOrCset(newMergeOptions)) {
      if (isAnySolvedConflict() && userRefusesToRunFindMerge()) {
        return;
      }
      mController.setMergeOptions(newMergeOptions.toCommandArguments());
      onFindMerge();
    }

    mController.setMergeOptions(newMergeOptions.toCommandArguments());
    mMergeOptions = newMergeOptions;
  }

  private boolean hasChangedAncestorModeOrCset(@NotNull final MergeOptions newOptions) {
    if (newOptions.getAncestorMode() != mMergeOptions.getAncestorMode()) {
      return true;
    }

    // Mode 1 uses a custom ancestor changeset
    if (mMergeOptions.getAncestorMode() == 1) {
      return !mMergeOptions.getCustomAncestor().equalsIgnoreCase(newOptions.getCustomAncestor());
    }

    return false;
  }

  private void onFindMerge() {
    final Component parent = getContentPane();

    final Runnable findMerge = new Runnable() {
      @Override
      public void run() {
        try {
          PlasticProgressIndicator.setText(Localization.bind("merge.findmerge"));
          PlasticProgressIndicator.setText2(mController.getMergeSourceSpec());

          mSolvedConflictsStore.clear();

          mController.recalculateFindMerge();
        } catch (IOException e) {
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              Messages.showErrorDialog(
                  mProject,
                  Localization.bind("error.merge", e.getMessage()),
                  Localization.bind("merge.title"));

              enableButtons();
            }
          }, ModalityState.stateForComponent(parent));
        }
      }
    };

    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        disableButtons();

        ProgressManager.getInstance().runProcessWithProgressSynchronously(
            findMerge,
            Localization.bind("merge.title"),
            false,
            mProject);
      }
    }, ModalityState.stateForComponent(parent));
  }

  private void onMerge() {
    MergeAll mergeAll = new MergeAll(mController);

    ProgressManager.getInstance().runProcessWithProgressSynchronously(
        mergeAll,
        Localization.bind("merge.title"),
        false,
        mProject);

    if (mController.getError() != null) {
      Messages.showErrorDialog(
          mProject,
          Localization.bind(
              "error.merge",
              mController.getError().getMessage()),
          Localization.bind("merge.title"));

      enableButtons();
      return;
    }
  }

  private void disableButtons() {
    setButtonsEnablement(false);
  }

  private void enableButtons() {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        setButtonsEnablement(true);
        validateFields();
      }
    }, ModalityState.stateForComponent(getContentPane()));
  }

  private void setButtonsEnablement(boolean isEnabled) {
    buttonMerge.setEnabled(isEnabled);
    buttonFindMerge.setEnabled(isEnabled);
  }

  private void validateFields() {
    if (mController.getMergeResult() == null) {
      buttonMerge.setEnabled(false);
      return;
    }

    int pendingDirConflicts = mController.getMergeResult().getDirectoryConflicts().size();

    setErrorText(
        pendingDirConflicts > 0
            ? Localization.bind(
            "merge.pendingconflicts",
            Integer.toString(pendingDirConflicts))
            : null);

    buttonMerge.setEnabled(pendingDirConflicts == 0);
  }

  private void updateLabels() {
    if (mController.getMergeResult() == null) {
      return;
    }

    int pendingDirConflicts = mController.getMergeResult().getDirectoryConflicts().size();
    int pendingFileConflicts = mController.getMergeResult().getTotalFileConflicts();
    int pendingFileConflictsToResolveManually = mController.getMergeResult().getFileConflicts().size();

    dirConflictsLabel.setText(Localization.bind(
        "merge.directories.pending.label",
        Integer.toString(pendingDirConflicts)));
    dirConflictsLabel.getParent().doLayout();

    itemsToMergeLabel.setText(Localization.bind(
        "merge.items.pending.label",
        Integer.toString(pendingFileConflicts)));

    itemsToMergeExplanation.setText(Localization.bind(
        "merge.items.pending.explanation.label",
        Integer.toString(pendingFileConflictsToResolveManually)));
    itemsToMergeLabel.getParent().doLayout();

    pack();
  }

  class MergeAll implements Runnable, INotifier {
    private MergeController mController;

    MergeAll(MergeController controller) {
      mController = controller;
    }

    @Override
    public void run() {
      PlasticProgressIndicator.setText(Localization.bind("merge.mergingprogress"));
      PlasticProgressIndicator.setText2(mController.getMergeSourceSpec());
      mController.doMerge(this);
    }

    @Override
    public void Error(File file, PlasticException e) {
    }

    @Override
    public void StartWork(File file) {
    }

    @Override
    public void Success(File file, int returnValue) {
      if (file != null) {
        PlasticProgressIndicator.setText2(file.toString());
      }
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel panel1 = new JPanel();
    contentPane = panel1;
    panel1.setLayout(new BorderLayout(0, 0));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, BorderLayout.CENTER);
    final JLabel label1 = new JLabel();
    itemsToMergeLabel = label1;
    label1.setText("Items to merge");
    panel2.add(label1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    itemsToMergeExplanation = label2;
    label2.setText("Explanation");
    panel2.add(label2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    dirConflictsLabel = label3;
    label3.setText("Dir conflicts");
    panel2.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JScrollPane scrollPane1 = new JScrollPane();
    panel2.add(scrollPane1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(600, 100), null, null));
    final TreeTable treeTable1 = mFileConflicts;
    treeTable1.setFillsViewportHeight(true);
    treeTable1.setPreferredScrollableViewportSize(new Dimension(600, 200));
    scrollPane1.setViewportView(treeTable1);
    final JScrollPane scrollPane2 = new JScrollPane();
    panel2.add(scrollPane2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(600, 100), null, null));
    final TreeTable treeTable2 = mDirConflicts;
    treeTable2.setFillsViewportHeight(true);
    treeTable2.setPreferredScrollableViewportSize(new Dimension(600, 200));
    scrollPane2.setViewportView(treeTable2);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton button1 = new JButton();
    buttonMerge = button1;
    button1.setText("Process all merges");
    panel3.add(button1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel3.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel4, BorderLayout.SOUTH);
    panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JButton button2 = new JButton();
    buttonFindMerge = button2;
    button2.setText("Recalculate merge");
    panel4.add(button2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton button3 = new JButton();
    buttonOptions = button3;
    button3.setText("Merge options...");
    panel4.add(button3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel4.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JButton button4 = new JButton();
    closeButton = button4;
    button4.setText("Close");
    panel4.add(button4, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return contentPane;
  }
}
