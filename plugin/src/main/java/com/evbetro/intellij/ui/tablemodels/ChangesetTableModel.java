/*
 * Shows an array of changesets as read-only table rows, in array order, using the shared
 * repository-object columns and the changeset icon for the view.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.ChangesetInfo;

import java.util.Arrays;

import javax.swing.Icon;

public class ChangesetTableModel extends RepositoryObjectTableModel
{
    public ChangesetTableModel(ChangesetInfo[] changesets)
    {
        super(Arrays.asList(changesets));
    }

    @Override
    public Icon getIcon()
    {
        return IconFactory.ChangesetIcon;
    }
}
