/*
 * Exposes an array of branch records as read-only table rows, in array order, using the shared
 * repository-object columns and the branch icon.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.BranchInfo;

import java.util.Arrays;

import javax.swing.Icon;

public class BranchTableModel extends RepositoryObjectTableModel
{
    public BranchTableModel(BranchInfo[] branchList)
    {
        super(Arrays.asList(branchList));
    }

    @Override
    public Icon getIcon()
    {
        return IconFactory.BranchIcon;
    }
}
