/*
 * Holds the row objects behind a read-only Swing table. Subclasses set mColumns for the headers
 * and turn each row object into cell values, while this class keeps the rows and checks row
 * bounds.
 */
package com.evbetro.intellij.ui.tablemodels;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public abstract class PlasticAbstractTableModel extends AbstractTableModel
{
    private ArrayList mDataObjects = new ArrayList();
    protected String[] mColumns;

    public PlasticAbstractTableModel(Collection c)
    {
        setData(c);
    }

    protected void setData(Collection col)
    {
        // A null collection leaves the rows as they are; otherwise its items are appended after
        // any rows already held.
        if (col == null)
            return;

        mDataObjects.addAll(col);
    }

    public Object getValueAt(int rowIndex)
    {
        // Out-of-range indexes such as -1 or size give null rather than throwing.
        if (rowIndex < 0)
            return null;

        if (rowIndex >= mDataObjects.size())
            return null;

        return mDataObjects.get(rowIndex);
    }

    public int getRowCount()
    {
        return mDataObjects.size();
    }

    public int getColumnCount()
    {
        if (mColumns == null)
            return 0;

        return mColumns.length;
    }

    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    public String getColumnName(int column)
    {
        return mColumns[column];
    }

    public abstract Icon getIcon();
}
