/*
 * Drives a merge for one workspace through a MergeController: it asks the controller to
 * recalculate the merge, shows the file and directory conflicts in two tree tables, and runs the
 * merge of all items once no directory conflict is pending. The constructor builds the UI, wires
 * the buttons and queues a first recalculation on the event thread. Recalculation and merge both
 * run under a modal progress window. The controller reports the end of a recalculation through
 * notifyEndFindMerge, which rebuilds both table models and then refreshes buttons and labels. A
 * SolvedConflictsStorer shared with the directory table, its menu and the resolve action is
 * emptied on every recalculation, so the recalculate button and the options path ask the user to
 * confirm before it is emptied.
 */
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
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;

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
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements IFindMergeListener so the controller can call back notifyEndFindMerge and
 * notifyEndMerge; this dialog registers itself in createUIComponents during construction.
 */
public class MergeDialog extends DialogWrapper implements IFindMergeListener
{
    private JPanel contentPane;
    private JButton buttonFindMerge;
    private JButton buttonMerge;

    /**
     * Tree table of file conflicts; its model is replaced whole after each recalculation rather
     * than edited in place.
     */
    private TreeTable mFileConflicts;

    /**
     * Tree table of directory conflicts; a left double click on a row starts the resolve action
     * for it.
     */
    private TreeTable mDirConflicts;

    private JLabel dirConflictsLabel;
    private JLabel itemsToMergeLabel;
    private JLabel itemsToMergeExplanation;
    private JButton buttonOptions;
    private JButton closeButton;

    private Project mProject;
    private WorkspaceInfo mWorkspaceInfo;
    private MergeController mController;
    /**
     * Shared with the directory table columns, its menu and the resolve action; emptied at the
     * start of each recalculation.
     */
    private SolvedConflictsStorer mSolvedConflictsStore;
    /**
     * Options last accepted from the options dialog; new options are compared with these to decide
     * whether a recalculation is needed.
     */
    private MergeOptions mMergeOptions;

    /**
     * Order matters: setupUI must run before init, because init asks createCenterPanel for
     * contentPane, which setupUI creates, and the listeners below need the buttons it creates.
     */
    public MergeDialog(Project project, MergeController controller, WorkspaceInfo workspaceInfo)
    {
        super(project, true);

        mProject = project;
        mController = controller;
        mWorkspaceInfo = workspaceInfo;

        $$$setupUI$$$();

        super.init();

        setTitle(Localization.bind("merge.title"));
        super.setCancelButtonText(Localization.bind("close"));
        super.setOKActionEnabled(false);
        // Merge stays disabled until validateFields finds a merge result with zero directory
        // conflicts.
        buttonMerge.setEnabled(false);

        buttonFindMerge.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The user is asked only when resolved directory conflicts exist; a refusal keeps
                // them and skips the recalculation, which would empty the store.
                if (isAnySolvedConflict() && userRefusesToRunFindMerge())
                    return;

                onFindMerge();
            }
        });

        buttonMerge.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onMerge();
            }
        });

        buttonOptions.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showMergeOptions();
            }
        });

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Closing through this button also disposes the controller passed into the
                // constructor.
                close(DialogWrapper.CANCEL_EXIT_CODE);
                mController.dispose();
            }
        });

        // Blank empty text keeps both tables free of a placeholder message while no result is
        // loaded.
        mFileConflicts.getEmptyText().setText("");
        mDirConflicts.getEmptyText().setText("");

        pack();

        // The first recalculation is queued rather than run here, so it starts on a later
        // event-thread turn after the constructor and pack have finished, and without a
        // confirmation prompt.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                onFindMerge();
            }
        });
    }

    @Override
    protected Action[] createActions()
    {
        // No standard bottom buttons are created; the dialog closes through its own Close button
        // in the south panel.
        return new Action[0];
    }

    private boolean isAnySolvedConflict()
    {
        return !mSolvedConflictsStore.isEmpty();
    }

    /**
     * Returns true unless the user picks OK; the message receives the count of resolved conflicts
     * and the platform line separator as its two arguments.
     */
    private boolean userRefusesToRunFindMerge()
    {
        return Messages.showOkCancelDialog(mProject, Localization.bind("merge.confirmfindmerge.message",
                Integer.toString(mSolvedConflictsStore.count()), System.getProperty("line.separator")),
                Localization.bind("merge.confirmfindmerge.caption"), null) != Messages.OK;
    }

    /**
     * Called first from setupUI, so the store, the options, the listener registration and both
     * tree tables exist before the layout code places the tables in scroll panes.
     */
    private void createUIComponents() throws IOException
    {
        mSolvedConflictsStore = new SolvedConflictsStorer();
        mMergeOptions = new MergeOptions();

        mController.registerFindMergeListener(this);

        // The root is an empty placeholder node hidden from view; notifyEndFindMerge later swaps
        // in a model with real content. Directory columns are built from the solved-conflicts
        // store, file columns from the controller.
        mDirConflicts = new TreeTableView(new ListTreeTableModelOnColumns(
                new DefaultMutableTreeNode(""),
                DirConflictsModelBuilder.createColumns(mSolvedConflictsStore)));

        mDirConflicts.setRootVisible(false);

        mFileConflicts = new TreeTableView(new ListTreeTableModelOnColumns(
                new DefaultMutableTreeNode(""),
                FileConflictsModelBuilder.createColumns(mController)));

        mFileConflicts.setRootVisible(false);

        // The menu objects are not kept in fields; their constructors receive the tables they
        // serve.
        new FileConflictsMenu(mProject, mFileConflicts);
        new DirConflictsMenu(mDirConflicts, mController, mSolvedConflictsStore);

        // A double click with the left button opens the resolve action for the selected directory
        // conflict. Nothing happens when no conflict is selected.
        mDirConflicts.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A selection that is not a DirectoryConflict gives null, so the click is ignored.
                Object selection = ConflictsMenu.getSelection(mDirConflicts.getTree());
                DirectoryConflict conflict =
                        selection instanceof DirectoryConflict ? (DirectoryConflict) selection : null;

                if (conflict != null && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                {
                    new ResolveDirectoryConflictAction(
                            (Component) e.getSource(),
                            conflict,
                            mController,
                            mSolvedConflictsStore).run();
                }
            }
        });
    }

    /**
     * Cancel in the options dialog leaves everything unchanged. When the ancestor mode or custom
     * ancestor changed, the user may be asked to confirm losing resolved conflicts; refusing
     * returns before any option is stored, so mMergeOptions keeps the old values. Otherwise the
     * new command arguments reach the controller before onFindMerge, so the recalculation uses
     * them.
     */
    private void showMergeOptions()
    {
        MergeOptionsDialog optionsDialog = new MergeOptionsDialog(getContentPane(), mMergeOptions);
        optionsDialog.show();

        if (optionsDialog.getExitCode() != DialogWrapper.OK_EXIT_CODE)
            return;

        MergeOptions newMergeOptions = optionsDialog.getMergeOptions();

        if (hasChangedAncestorModeOrCset(newMergeOptions))
        {
            if (isAnySolvedConflict() && userRefusesToRunFindMerge())
                return;

            mController.setMergeOptions(newMergeOptions.toCommandArguments());
            onFindMerge();
        }

        mController.setMergeOptions(newMergeOptions.toCommandArguments());

        mMergeOptions = newMergeOptions;
    }

    /**
     * The && binds tighter than ||. Example: old mode 1 with ancestor "abc" and new mode 1 with
     * "ABC" gives false, as case is ignored; new "abd" gives true; any change of mode gives true
     * without comparing ancestors.
     */
    private boolean hasChangedAncestorModeOrCset(MergeOptions newOptions)
    {
        // ancestor mode 1 uses a custom ancestor changeset
        return newOptions.getAncestorMode() != mMergeOptions.getAncestorMode()
                || mMergeOptions.getAncestorMode() == 1
                && !mMergeOptions.getCustomAncestor().equalsIgnoreCase(newOptions.getCustomAncestor());
    }

    /**
     * The outer runnable disables the buttons and then blocks in
     * runProcessWithProgressSynchronously until findMerge ends, so it must run on the event
     * thread; from any other thread it is queued there. On success the buttons come back through
     * notifyEndFindMerge; on IOException the error dialog and enableButtons are posted to the
     * event thread instead.
     */
    private void onFindMerge()
    {
        Runnable findMerge = new Runnable()
        {
            public void run()
            {
                try
                {
                    // The progress window shows a fixed title line and the merge source as its
                    // second line.
                    PlasticProgressIndicator.setText(Localization.bind("merge.findmerge"));
                    PlasticProgressIndicator.setText2(mController.getMergeSourceSpec());

                    // Emptied before recalculating so the new result starts with no conflict
                    // marked resolved.
                    mSolvedConflictsStore.clear();

                    mController.recalculateFindMerge();
                }
                catch (IOException e)
                {
                    // This catch runs on the progress thread, so the dialog and button work is
                    // posted to the event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            Messages.showErrorDialog(mProject,
                                    Localization.bind("error.merge", e.getMessage()),
                                    Localization.bind("merge.title"));

                            enableButtons();
                        }
                    });
                }
            }
        };

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                disableButtons();

                // false makes the progress window not cancellable; the title reuses the dialog
                // title.
                ProgressManager.getInstance().runProcessWithProgressSynchronously(findMerge,
                        Localization.bind("merge.title"), false, mProject);
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * Merges all items under a modal progress window and blocks until it ends. An error recorded
     * on the controller is shown and the buttons are re-enabled; otherwise a recalculation follows
     * so the tables show what remains to merge.
     */
    private void onMerge()
    {
        final MergeRunnable mergeAll =
                new MergeAllRunnable(mWorkspaceInfo, mController);

        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                mergeAll, Localization.bind("merge.title"), false, mProject);

        if (mController.getError() != null) {
            Messages.showErrorDialog(mProject,
                    Localization.bind("error.merge", mController.getError().getMessage()),
                    Localization.bind("merge.title"));

            enableButtons();
            return;
        }

        onFindMerge();
    }

    private void disableButtons()
    {
        setButtonsEnablement(false);
    }

    /**
     * Callable from any thread; off the event thread the work is queued there. validateFields runs
     * after enabling so it can turn Merge back off.
     */
    private void enableButtons()
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                setButtonsEnablement(true);
                validateFields();
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * Options and Close are not touched; they stay enabled during recalculation and merge.
     */
    private void setButtonsEnablement(boolean status)
    {
        buttonMerge.setEnabled(status);
        buttonFindMerge.setEnabled(status);
    }

    /**
     * Example: a result with 2 directory conflicts shows the pending-conflicts text with "2" and
     * keeps Merge disabled; with 0 the text is cleared and Merge is enabled. Without a result
     * Merge is disabled and the error text is left as it was.
     */
    private void validateFields()
    {
        if (mController.getMergeResult() == null)
        {
            buttonMerge.setEnabled(false);
            return;
        }

        int dirConflicts = mController.getMergeResult().getDirectoryConflicts().size();

        if (dirConflicts > 0) {
            setErrorText(Localization.bind("merge.pendingconflicts", Integer.toString(dirConflicts)));
        } else {
            setErrorText(null);
        }

        buttonMerge.setEnabled(dirConflicts == 0);
    }

    @Override
    protected JComponent createCenterPanel()
    {
        return contentPane;
    }

    /**
     * Invoked by the controller when a recalculation ends. An error is shown and table models are
     * rebuilt on the event thread, and buttons and labels are refreshed after them.
     */
    public void notifyEndFindMerge()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The tables are rebuilt whether or not an error was shown.
                if (mController.hasErrors())
                {
                    Messages.showErrorDialog(mProject,
                            mController.getError().getMessage(),
                            Localization.bind("merge.title"));
                }

                mFileConflicts.setModel(new ListTreeTableModelOnColumns(
                    FileConflictsModelBuilder.create(mController),
                    FileConflictsModelBuilder.createColumns(mController)));

                // Applied again after each setModel so the placeholder root of the new model stays
                // hidden.
                mFileConflicts.setRootVisible(false);

                mDirConflicts.setModel(new ListTreeTableModelOnColumns(
                        DirConflictsModelBuilder.create(mController, mSolvedConflictsStore),
                        DirConflictsModelBuilder.createColumns(mSolvedConflictsStore)));

                mDirConflicts.setRootVisible(false);

                // Buttons are re-enabled and validated before the labels change and the dialog is
                // repacked.
                enableButtons();
                updateLabels();
            }
        });
    }

    /**
     * Called when a merge ends; starts a fresh recalculation.
     */
    public void notifyEndMerge()
    {
        onFindMerge();
    }

    /**
     * Nothing changes until a result exists. The directory count and the manual file-conflict
     * count come from list sizes, the total from getTotalFileConflicts. doLayout on each parent
     * and then pack resize the dialog to fit the new label texts.
     */
    private void updateLabels()
    {
        if (mController.getMergeResult() == null)
            return;

        int dirConflicts = mController.getMergeResult().getDirectoryConflicts().size();
        int fileConflicts = mController.getMergeResult().getTotalFileConflicts();
        int manualFileConflicts = mController.getMergeResult().getFileConflicts().size();

        dirConflictsLabel.setText(Localization.bind("merge.directories.pending.label",
                Integer.toString(dirConflicts)));

        dirConflictsLabel.getParent().doLayout();

        itemsToMergeLabel.setText(Localization.bind("merge.items.pending.label",
                Integer.toString(fileConflicts)));

        itemsToMergeExplanation.setText(Localization.bind("merge.items.pending.explanation.label",
                Integer.toString(manualFileConflicts)));

        itemsToMergeLabel.getParent().doLayout();

        pack();
    }

    /**
     * Base for work handed to the progress manager, holding the workspace and controller it acts
     * on.
     */
    abstract class MergeRunnable implements Runnable
    {
        protected PlasticException mExecutionException = null;
        protected WorkspaceInfo mWorkspaceInfo;
        protected MergeController mController;

        public MergeRunnable(WorkspaceInfo workspaceInfo,
                MergeController mergeController)
        {
            mWorkspaceInfo = workspaceInfo;
            mController = mergeController;
        }

        public PlasticException getExecutionException()
        {
            return mExecutionException;
        }

        public abstract void run();
    }

    /**
     * Runs the whole merge and, as the INotifier passed to doMerge, puts each successfully merged
     * path into the second line of the progress window.
     */
    class MergeAllRunnable extends MergeRunnable implements INotifier
    {
        public MergeAllRunnable(WorkspaceInfo workspaceInfo,
                MergeController mergeController)
        {
            super(workspaceInfo, mergeController);
        }

        public void run()
        {
            PlasticProgressIndicator.setText(Localization.bind("merge.mergingprogress"));
            PlasticProgressIndicator.setText2(mController.getMergeSourceSpec());
            // doMerge receives this object as its notifier and reports each path through it.
            mController.doMerge(this);
        }

        public void StartWork(File path)
        {
        }

        public void Success(File path, int returnValue)
        {
            // A null path leaves the second progress line unchanged.
            if (path != null)
                PlasticProgressIndicator.setText2(path.toString());
        }

        public void Error(File path, PlasticException e)
        {

        }
    }

    /**
     * Builds the layout: createUIComponents first, then a six-row grid in the center (buttons row
     * 0, directory label 1, directory table 2, items label 3, file table 4, explanation 5) and a
     * south row with options, recalculate, a spacer and close. Label texts set here are replaced
     * by updateLabels once a result exists.
     */
    private void $$$setupUI$$$()
    {
        try
        {
            createUIComponents();
        }
        catch (IOException e)
        {
            // rethrow never returns; the throw only tells the compiler this branch ends, and the
            // IOException leaves the constructor undeclared.
            throw rethrow(e);
        }
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(0, 0));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, BorderLayout.CENTER);
        itemsToMergeLabel = new JLabel();
        itemsToMergeLabel.setText("Items to merge");
        panel1.add(itemsToMergeLabel, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        itemsToMergeExplanation = new JLabel();
        itemsToMergeExplanation.setText("Explanation");
        panel1.add(itemsToMergeExplanation, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        dirConflictsLabel = new JLabel();
        dirConflictsLabel.setText("Dir conflicts");
        panel1.add(dirConflictsLabel, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        // Both tables have a minimum size of 600 by 100 pixels and may shrink, grow and claim
        // extra space.
        panel1.add(scrollPane1, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(600, 100), null, null));
        scrollPane1.setViewportView(mFileConflicts);
        final JScrollPane scrollPane2 = new JScrollPane();
        panel1.add(scrollPane2, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(600, 100), null, null));
        scrollPane2.setViewportView(mDirConflicts);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        buttonMerge = new JButton();
        buttonMerge.setText("Process all merges");
        panel2.add(buttonMerge, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        // The spacer takes the extra width so the merge button stays at the left.
        panel2.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel3, BorderLayout.SOUTH);
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonFindMerge = new JButton();
        buttonFindMerge.setText("Recalculate merge");
        panel3.add(buttonFindMerge, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonOptions = new JButton();
        buttonOptions.setText("Merge options...");
        panel3.add(buttonOptions, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
        // The spacer pushes Close to the right end while options and recalculate stay at the left.
        panel3.add(spacer2, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null));
        closeButton = new JButton();
        closeButton.setText("Close");
        panel3.add(closeButton, new com.intellij.uiDesigner.core.GridConstraints(0, 3, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check happens here; at the call site T is inferred
        // as RuntimeException, so no throws clause is needed.
        throw (T) thrown;
    }
}
