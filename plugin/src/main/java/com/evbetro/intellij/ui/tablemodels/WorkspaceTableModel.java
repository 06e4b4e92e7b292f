/*
 * Lists workspaces as read-only rows with two columns, name and client path; other column indexes,
 * or rows that are not workspaces, give null.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.WorkspaceInfo;

import java.util.Arrays;

import javax.swing.Icon;

public class WorkspaceTableModel extends PlasticAbstractTableModel
{
    public WorkspaceTableModel(WorkspaceInfo[] workspaceList)
    {
        super(Arrays.asList(workspaceList));
        // The columns are set after super, which only stores the rows and leaves the headers to
        // the subclass.
        mColumns = new String[] { "Name", "Path" };
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object object = getValueAt(rowIndex);
        if (!(object instanceof WorkspaceInfo))
            return null;

        WorkspaceInfo info = (WorkspaceInfo)object;
        if (columnIndex == 0)
            return info.getName();

        if (columnIndex == 1)
            return info.getClientPath();

        return null;
    }

    public void setWorkspaceList(WorkspaceInfo[] workspaceList)
    {
        // Goes through setData, so the given workspaces are appended after the existing rows.
        setData(Arrays.asList(workspaceList));
    }

    @Override
    public Icon getIcon()
    {
        return IconFactory.WorkspaceIcon;
    }
}
