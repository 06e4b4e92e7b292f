// Part of the IDE stand-in: a tree model whose nodes also have column values.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Object getValueAt(Object node, int column);
}
