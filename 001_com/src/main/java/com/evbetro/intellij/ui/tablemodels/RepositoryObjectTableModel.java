/*
 * A table model that lists repository objects in five columns: name, repository server, owner,
 * date and comment. Subclasses supply only the icon. Rows come from the collection passed to the
 * base class.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.plastic.commontypes.RepositoryObject;

import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;

public abstract class RepositoryObjectTableModel extends PlasticAbstractTableModel {
    /**
     * Package-private, so only subclasses in this package can build the model.
     */
    RepositoryObjectTableModel(Collection collection) {
        super(collection);

        // Header order must match the switch in getValueAt and the Date column index in
        // getColumnClass.
        mColumns = new String[] {
                "Name",
                "Repository",
                "Owner",
                "Date",
                "Comment" };
    }

    /**
     * Returns null for a row that is not a RepositoryObject, or for a column index outside 0 to 4.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object object = getValueAt(rowIndex);

        if (!(object instanceof RepositoryObject)) {
            return null;
        }

        RepositoryObject info = (RepositoryObject) object;
        switch (columnIndex) {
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
        }

        return null;
    }

    @Override
    public abstract Icon getIcon();

    @Override
    public Class getColumnClass(int col) {
        return (col == 3)
                ? Date.class
                : String.class;
    }
}
