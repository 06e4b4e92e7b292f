/*
 * Presents an array of RepositoryInfo rows as a three-column table of name, server and owner,
 * marked with the repository icon; it relies on the base model for row storage and lookup.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.RepositoryInfo;

import java.util.Arrays;

import javax.swing.Icon;

public class RepositoryTableModel extends PlasticAbstractTableModel
{
    public RepositoryTableModel(RepositoryInfo[] repositoryList)
    {
        // Arrays.asList wraps the caller's array without copying it, and a null array throws
        // NullPointerException.
        super(Arrays.asList(repositoryList));
        // Three columns; getValueAt answers indexes 0 to 2 and gives null for any other.
        mColumns = new String[] { "Name", "Server", "Owner" };
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object object = getValueAt(rowIndex);
        // A row that is not a RepositoryInfo, including null, yields an empty cell instead of a
        // ClassCastException.
        if (!(object instanceof RepositoryInfo))
            return null;

        RepositoryInfo info = (RepositoryInfo) object;

        if (columnIndex == 0)
            return info.getName();

        if (columnIndex == 1)
            return info.getServer();

        if (columnIndex == 2)
            return info.getOwner();

        return null;
    }

    /**
     * Adds the given rows after the current ones through setData; nothing is removed.
     */
    public void setRepositoryList(RepositoryInfo[] repositoryList)
    {
        setData(Arrays.asList(repositoryList));
        // Tells attached tables to reload every row.
        fireTableDataChanged();
    }

    @Override
    public Icon getIcon()
    {
        return IconFactory.RepositoryIcon;
    }
}
