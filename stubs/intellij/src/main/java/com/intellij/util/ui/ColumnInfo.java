// Part of the IDE stand-in: a column of a table or tree table: its name, its values and renderer.
package com.intellij.util.ui;

import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
    private final String myName;

    public ColumnInfo(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }

    public abstract Aspect valueOf(Item item);

    public TableCellRenderer getRenderer(Item item) {
        return null;
    }
}
