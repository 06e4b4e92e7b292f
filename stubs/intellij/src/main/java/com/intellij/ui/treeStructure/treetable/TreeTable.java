// Part of the IDE stand-in: a table whose rows are the rows of a tree (all expanded); its selection is the tree's.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

public class TreeTable extends JTable {
    private final JTree myTree = new JTree(new Object[0]);
    private final StatusText myEmptyText = new StatusText();
    private TreeTableModel myTableModel;

    public TreeTable(TreeTableModel model) {
        setModel(model);
        getSelectionModel().addListSelectionListener(e -> myTree.setSelectionRows(getSelectedRows()));
    }

    public void setModel(TreeTableModel model) {
        myTableModel = model;
        myTree.setModel(model);
        showAllRows();
    }

    public TreeTableModel getTableModel() {
        return myTableModel;
    }

    public JTree getTree() {
        return myTree;
    }

    public void setRootVisible(boolean visible) {
        myTree.setRootVisible(visible);
        showAllRows();
    }

    public StatusText getEmptyText() {
        return myEmptyText;
    }

    /**
     * The tree is expanded and the table model rebuilt only here. Later tree model changes or
     * collapses never reach the table. The IDE's TreeTable follows its tree's expansion and model
     * events.
     */
    private void showAllRows() {
        for (int row = 0; row < myTree.getRowCount(); row++)
            myTree.expandRow(row);
        setModel(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return myTree.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return myTableModel.getColumnCount();
            }

            @Override
            public String getColumnName(int column) {
                return myTableModel.getColumnName(column);
            }

            @Override
            public Object getValueAt(int row, int column) {
                return myTableModel.getValueAt(myTree.getPathForRow(row).getLastPathComponent(), column);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 && myEmptyText.getText() != null)
            g.drawString(myEmptyText.getText(), 8, g.getFontMetrics().getAscent() + 4);
    }
}
