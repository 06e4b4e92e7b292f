/*
 * Maps repository objects to five read-only columns, picked by column index from each row object:
 * name, repository server, owner, date and comments.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.plastic.commontypes.RepositoryObject;

import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;

public abstract class RepositoryObjectTableModel extends PlasticAbstractTableModel
{
    RepositoryObjectTableModel(Collection col)
    {
        super(col);

        // The header order here must match the case numbers in getValueAt and the Date column
        // index in getColumnClass.
        mColumns = new String[] { "Name", "Repository", "Owner", "Date", "Comment" };
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object object = getValueAt(rowIndex);
        // A null from an out-of-range row also fails this test, so such cells come back empty.
        if (!(object instanceof RepositoryObject))
            return null;

        RepositoryObject info = (RepositoryObject)object;
        switch (columnIndex)
        {
        case 0:
            return info.getName();

        case 1:
            return info.getRepositoryServer();

        case 2:
            return info.getOwner();

        case 3:
            return info.getDate();

        case 4:
            return info.getComments();

        default:
            return null;
        }
    }

    public Class getColumnClass(int col)
    {
        // Reporting Date for column 3 lets JTable choose its date renderer; the other columns are
        // treated as text.
        return col == 3 ? Date.class : String.class; 
    }

    public abstract Icon getIcon();
}
