/*
 * Shows a popup menu over a tree table when the platform's popup trigger fires, and lets a
 * subclass decide through aboutToShow whether to show it and what state its items have. Subclasses
 * fill mMenu in their constructors, read the selected row through getSelectedObject, and address
 * items by their index in the menu.
 */
package com.evbetro.intellij.ui.merge;

import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class ConflictsMenu {

    public ConflictsMenu(TreeTable treeTable) {
        mTreeTable = treeTable;

        // Both press and release are handled because Swing reports the popup trigger on press on
        // some platforms and on release on others; isPopupTrigger filters out the other event.
        treeTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            private void showMenu(MouseEvent e) {
                TreeTable tree = (TreeTable) e.getSource();

                if (!e.isPopupTrigger() || !tree.isEnabled())
                    return;
                // aboutToShow runs before display, so a subclass can update its items for the
                // current selection or return false to suppress the menu.
                if (aboutToShow())
                    ConflictsMenu.this.show(tree, e.getX(), e.getY());
            }

        });
    }

    public abstract boolean aboutToShow();

    protected Object getSelectedObject() {
        return getSelection(mTreeTable.getTree());
    }

    /**
     * Returns <code>userObject</code> of the selected <code>treeNode</code>.
     */
    public static Object getSelection(JTree tree) {
        // Returns null when nothing is selected; otherwise the last path component must be a
        // DefaultMutableTreeNode or the cast fails.
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null)
            return null;

        Object obj = selectionPath.getLastPathComponent();
        if (obj == null)
            return null;

        return ((DefaultMutableTreeNode) obj).getUserObject();
    }

    public void show(Component c, int x, int y) {
        mMenu.show(c, x, y);
    }

    /**
     * A missing menu or a position at or below zero is ignored; otherwise the component at pos is
     * toggled only if it is a JMenuItem.
     */
    protected void enableMenuItem(int pos, boolean enablement) {
        if (mMenu == null || pos <= 0) {
            return;
        }

        JMenuItem menuItem = getMenuItemAt(pos);
        if (menuItem != null) {
            menuItem.setEnabled(enablement);
        }
    }

    /**
     * An out-of-range index or a non-item component such as a separator gives null rather than an
     * exception.
     */
    protected JMenuItem getMenuItemAt(int index) {
        if (index < 0 || index >= mMenu.getComponentCount()) {
            return null;
        }
        Component cmp = mMenu.getComponent(index);
        if (cmp instanceof JMenuItem) {
            return (JMenuItem) cmp;
        }
        return null;
    }

    /**
     * Initialized at declaration, so it already exists when a subclass constructor body adds items
     * after super returns.
     */
    protected JPopupMenu mMenu = new JPopupMenu();
    protected TreeTable mTreeTable;
}
