/*
 * Builds a two-item context menu for directory conflicts: item 0 runs a resolve action and item 1
 * runs a diff, both on the DirectoryConflict selected in the tree table. Before each display
 * aboutToShow refreshes both items from the selection, so the order in which they are added fixes
 * the indices it reads.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.core.merge.MergeController;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.merge.actions.DirectoryConflictDiffOperation;
import com.evbetro.intellij.ui.merge.actions.DirectoryConflictLocalizationFactory;
import com.evbetro.intellij.ui.merge.actions.ResolveDirectoryConflictAction;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class DirConflictsMenu extends ConflictsMenu {
    public DirConflictsMenu(final TreeTable treeTable, final MergeController controller, final SolvedConflictsStorer solvedConflicts) {
        super(treeTable);

        JMenuItem resolve = new JMenuItem(Localization.bind("merge.dirconflict.contextmenu.resolve"));
        resolve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new ResolveDirectoryConflictAction(
                        treeTable,
                        (DirectoryConflict)getSelectedObject(),
                        controller, solvedConflicts).run();
            }
        });

        // The label stays empty here; aboutToShow sets it for the selected conflict before the
        // menu appears.
        JMenuItem diff = new JMenuItem();
        diff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new DirectoryConflictDiffOperation(
                        controller,
                        (DirectoryConflict)getSelectedObject()).run();
            }
        });

        mMenu.add(resolve);
        mMenu.add(diff);
    }

    public boolean aboutToShow() {
        Object selection = getSelectedObject();
        // Any selected object that is not a DirectoryConflict, including null when nothing is
        // selected, counts as no conflict.
        DirectoryConflict conflict = selection instanceof DirectoryConflict ? (DirectoryConflict)selection : null;

        JMenuItem resolve = getMenuItemAt(0);
        resolve.setEnabled(conflict != null);

        JMenuItem diff = getMenuItemAt(1);
        // The diff item is hidden, not just disabled, when there is no conflict or the conflict
        // type equals 12.
        diff.setVisible(conflict != null && 
                        conflict.getConflictType() != 12);

        if (conflict != null)
            diff.setText(DirectoryConflictLocalizationFactory.getDiffContextMenuText(conflict));

        // Always true, so the menu still appears with nothing selected, showing resolve disabled
        // and diff hidden.
        return true;
    }
}
