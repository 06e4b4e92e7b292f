// Part of the IDE stand-in: a tree table that renders each cell with its column's renderer.
package com.intellij.ui.dualView;

import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;

import javax.swing.table.TableCellRenderer;

public class TreeTableView extends TreeTable {
    public TreeTableView(ListTreeTableModelOnColumns model) {
        super(model);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TreeTableModel model = getTableModel();
        if (model instanceof ListTreeTableModelOnColumns) {
            Object node = getTree().getPathForRow(row).getLastPathComponent();
            TableCellRenderer renderer = ((ListTreeTableModelOnColumns) model)
                    .getColumnInfos()[convertColumnIndexToModel(column)].getRenderer(node);
            if (renderer != null)
                return renderer;
        }
        return super.getCellRenderer(row, column);
    }
}
