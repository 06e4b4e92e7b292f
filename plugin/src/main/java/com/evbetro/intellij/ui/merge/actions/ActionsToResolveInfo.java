package com.evbetro.intellij.ui.merge.actions;

import com.evbetro.intellij.i18n.Localization;

/**
 * The ways to resolve one directory conflict, by index: 0 keep source, 1 keep destination, 2
 * rename the destination item, and the one chosen.
 */
public class ActionsToResolveInfo {
    private String[] mActionTexts;
    private String[] mShortActionKeys;
    private int mSelectedAction = 0;
    private String mNewName = "";

    /**
     * The short texts are message keys; the rename key takes the new name as its argument.
     */
    ActionsToResolveInfo(String[] actionTexts, String[] shortActionKeys) {
        mActionTexts = actionTexts;
        mShortActionKeys = shortActionKeys;
    }

    public String getActionText(int action) {
        return mActionTexts[action];
    }

    public String getSelectedShortActionText() {
        return Localization.bind(mShortActionKeys[mSelectedAction], mNewName);
    }

    public int getSelectedAction() {
        return mSelectedAction;
    }

    public void setSelectedAction(int action) {
        mSelectedAction = action;
    }

    public String getNewName() {
        return mNewName;
    }

    public void setNewName(String newName) {
        mNewName = newName;
    }
}
