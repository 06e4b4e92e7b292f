/*
 * Context menu for the file-conflict tree table with a contributors item, a separator and three
 * diff items, all acting on the FileConflict selected in the table. The contributors item lists
 * the source, destination and ancestor changesets in an info dialog; each diff item hands two of
 * those changesets and the conflict's path to a DiffTwoRevisionsOperation. aboutToShow suppresses
 * the menu unless a FileConflict is selected and toggles items by menu index, so the constants at
 * the end must follow the order in which items are added.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.DiffTwoRevisionsOperation;
import com.evbetro.plastic.commontypes.merge.FileConflict;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class FileConflictsMenu extends ConflictsMenu {

    public FileConflictsMenu(final Project project, TreeTable treeTable) {
        super(treeTable);

        JMenuItem showMergeContributors = new JMenuItem();
        showMergeContributors.setText(
                Localization.bind("menu.view.merge.contributors.text"));
        showMergeContributors.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();

                // The report has three lines, each a localized label, a space and a changeset,
                // ended by a newline: source, then destination, then ancestor.
                String mergeContributorsReport = Localization.bind("merge.contributor.source");

                mergeContributorsReport +=
                        " " + itemInfo.getSrcChangeset() + "\n";

                mergeContributorsReport +=
                        Localization.bind("merge.contributor.destination");

                mergeContributorsReport +=
                        " " + itemInfo.getDstChangeset() + "\n";

                mergeContributorsReport +=
                        Localization.bind("merge.contributor.ancestor");

                mergeContributorsReport +=
                        " " + itemInfo.getBaseChangeset() + "\n";

                Messages.showInfoMessage(
                        project,
                        mergeContributorsReport,
                        Localization.bind("dialog.title.plastic"));
            }
        });

        JMenuItem diffCurrentSource = new JMenuItem();
        diffCurrentSource.setText(
                Localization.bind("mergecontextmenu.diff.current.with.source.text"));

        diffCurrentSource.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();

                // The destination changeset is the current side and is compared with the source
                // changeset, both for the conflict's path.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(
                        itemInfo.getDstChangeset(),
                        itemInfo.getSrcChangeset(),
                        itemInfo.getPath(), project);
                diffCmd.execute();
            }
        });

        JMenuItem diffCurrentAncestor = new JMenuItem();
        diffCurrentAncestor.setText(
                Localization.bind("mergecontextmenu.diff.current.with.ancestor.text"));

        diffCurrentAncestor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();

                // Current (destination) against the common ancestor (base) changeset.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(
                        itemInfo.getDstChangeset(),
                        itemInfo.getBaseChangeset(),
                        itemInfo.getPath(), project);
                diffCmd.execute();
            }
        });

        JMenuItem diffSourceAncestor = new JMenuItem();
        diffSourceAncestor.setText(
                Localization.bind("mergecontextmenu.diff.source.with.ancestor.text"));

        diffSourceAncestor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();

                // Source against the common ancestor changeset.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(
                        itemInfo.getSrcChangeset(),
                        itemInfo.getBaseChangeset(),
                        itemInfo.getPath(), project);
                diffCmd.execute();
            }
        });

        mMenu.add(showMergeContributors);

        // The separator takes index 1, which is why the diff items sit at indices 2 to 4.
        mMenu.addSeparator();

        mMenu.add(diffCurrentSource);
        mMenu.add(diffCurrentAncestor);
        mMenu.add(diffSourceAncestor);
    }

    public boolean aboutToShow() {
        Object obj = getSelectedObject();
        // Category headings, placeholder messages and an empty selection get no menu at all.
        if (!(obj instanceof FileConflict)) {
            return false;
        }

        enableMenuItem(VIEW_CONTRIBUTORS, true);

        FileConflict item = (FileConflict) obj;
        // Type 0 is the code FileConflictCategory labels as modified on source only; for it every
        // diff item is disabled, and any other type enables them.
        if (item.getType() == 0) {
            enableMenuItem(DIFF_WITH_SOURCE, false);
            enableMenuItem(DIFF_WITH_ANCESTOR, false);
            enableMenuItem(DIFF_SOURCE_WITH_ANCESTOR, false);
            enableMenuItem(SHOW_VERSION_TREE, false);

            return true;
        }

        enableMenuItem(DIFF_WITH_SOURCE, true);
        enableMenuItem(DIFF_WITH_ANCESTOR, true);
        enableMenuItem(DIFF_SOURCE_WITH_ANCESTOR, true);
        enableMenuItem(SHOW_VERSION_TREE, true);

        return true;
    }

    /**
     * Indices into the menu's component list, counting the separator.
     */
    private static final int VIEW_CONTRIBUTORS = 0;
    private static final int DIFF_WITH_SOURCE = 2;
    private static final int DIFF_WITH_ANCESTOR = 3;
    private static final int DIFF_SOURCE_WITH_ANCESTOR = 4;
    private static final int SHOW_VERSION_TREE = 6;
}
