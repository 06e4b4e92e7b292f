package com.evbetro.intellij.ui;

import com.evbetro.intellij.ui.tablemodels.LabelTableModel;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * Lists the labels given by setLabels and returns the one selected when the dialog is closed
 * with OK.
 */
public class LabelSelectorDialog extends DialogWrapper {
    private FilteredTable mLabelsTable = new FilteredTable();

    public LabelSelectorDialog(Project project) {
        super(project, false);
        init();
    }

    /**
     * The labels are queried on a background thread; the table shows a loading row until then.
     */
    public void setLabels(AsyncTableLoader.Calculator<LabelInfo> calculator) {
        new AsyncTableLoader<LabelInfo>() {
            @Override
            public TableModel createModel(LabelInfo[] objects) {
                return new LabelTableModel(objects);
            }

            @Override
            public String getObjectsKey() {
                return "labels";
            }
        }.loadObjects(mLabelsTable, calculator, mLabelsTable);
    }

    /**
     * Null while no label row is selected, e.g. when the labels are still loading.
     */
    public LabelInfo getSelectedLabelInfo() {
        Object obj = mLabelsTable.getSelectedObject();
        return obj instanceof LabelInfo ? (LabelInfo) obj : null;
    }

    @Override
    protected JComponent createCenterPanel() {
        return mLabelsTable;
    }
}
