/*
 * Lists an array of labels as read-only table rows, in array order, with the shared
 * repository-object columns and the label icon.
 */
package com.evbetro.intellij.ui.tablemodels;

import com.evbetro.intellij.ui.IconFactory;
import com.evbetro.plastic.commontypes.LabelInfo;

import java.util.Arrays;

import javax.swing.Icon;

public class LabelTableModel extends RepositoryObjectTableModel
{
    public LabelTableModel(LabelInfo[] labelList)
    {
        super(Arrays.asList(labelList));
    }

    @Override
    public Icon getIcon()
    {
        return IconFactory.LabelIcon;
    }
}
