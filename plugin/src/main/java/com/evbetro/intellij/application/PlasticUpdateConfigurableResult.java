/*
 * Holds the branch, label and workspace chosen for an update in one lazily created instance shared
 * by all callers. Values stay until they are set again or reset drops the instance.
 */
package com.evbetro.intellij.application;

import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;

public class PlasticUpdateConfigurableResult {

    public static PlasticUpdateConfigurableResult getInstance() {
        if (mInstance == null)
            mInstance = new PlasticUpdateConfigurableResult();
        return mInstance;
    }

    public void setBranchInfo(BranchInfo branch) {
        mBranchInfo = branch;
    }

    public BranchInfo getBranchInfo () {
        return mBranchInfo;
    }

    public void setLabelInfo (LabelInfo label) {
        mLabelInfo = label;
    }

    public LabelInfo getLabelInfo() { return mLabelInfo; }

    public WorkspaceInfo getWorkspaceInfo() {
        return mWorkspaceInfo;
    }

    public void setWorkspaceInfo(WorkspaceInfo wkInfo) {
        mWorkspaceInfo = wkInfo;
    }

    /**
     * Only the static reference is cleared: callers that hold the old instance keep its values,
     * and the next getInstance returns a new, empty one.
     */
    public void reset() { mInstance = null; }

    private static PlasticUpdateConfigurableResult mInstance;

    private WorkspaceInfo mWorkspaceInfo;
    private BranchInfo mBranchInfo = null;
    private LabelInfo mLabelInfo = null;
}
