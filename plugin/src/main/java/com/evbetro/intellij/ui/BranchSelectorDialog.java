package com.evbetro.intellij.ui;

import com.evbetro.intellij.ui.tablemodels.BranchTableModel;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.table.TableModel;

/**
 * Lists the branches given by setBranches and returns the one selected when the dialog is closed
 * with OK.
 */
public class BranchSelectorDialog extends DialogWrapper {
    private FilteredTable mBranchesTable = new FilteredTable();

    public BranchSelectorDialog(Project project) {
        super(project, false);
        init();
    }

    /**
     * The branches are queried on a background thread; the table shows a loading row until then.
     */
    public void setBranches(AsyncTableLoader.Calculator<BranchInfo> calculator) {
        new AsyncTableLoader<BranchInfo>() {
            @Override
            public TableModel createModel(BranchInfo[] objects) {
                return new BranchTableModel(objects);
            }

            @Override
            public String getObjectsKey() {
                return "branches";
            }
        }.loadObjects(mBranchesTable, calculator, mBranchesTable);
    }

    /**
     * Null while no branch row is selected, e.g. when the branches are still loading.
     */
    public BranchInfo getSelectedBranchInfo() {
        Object obj = mBranchesTable.getSelectedObject();
        return obj instanceof BranchInfo ? (BranchInfo) obj : null;
    }

    @Override
    protected JComponent createCenterPanel() {
        return mBranchesTable;
    }
}
