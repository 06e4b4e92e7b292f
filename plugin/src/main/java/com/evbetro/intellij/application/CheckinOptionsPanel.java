/*
 * Check-in option panel with one checkbox tied to the VCS settings' revert-unchanged flag. The box
 * starts from the stored value, saveState writes the box back into the settings, and restoreState
 * reloads the box from them.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.i18n.Localization;
import com.intellij.openapi.vcs.ui.Refreshable;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CheckinOptionsPanel implements RefreshableOnComponent {

    private PlasticVcs mVcs;
    private JCheckBox mRevertUnchangedBox;
    private JPanel mPanel;

    public CheckinOptionsPanel(Refreshable panel, PlasticVcs vcs){
        mVcs = vcs;
        mPanel = new JPanel(new BorderLayout());
        mRevertUnchangedBox =
                new JCheckBox(Localization.bind("revert.unchanged"));
        mRevertUnchangedBox.setSelected(mVcs.getSettings().getNeedRevertUnchanged());
        mPanel.add(mRevertUnchangedBox, BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        return mPanel;
    }

    /**
     * Reports whether the box is ticked, and false if there is no box; saveState stores this
     * value.
     */
    public boolean NeedRevertUnchanged(){
        return mRevertUnchangedBox != null && mRevertUnchangedBox.isSelected();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void saveState() {
        // Persists the current choice, and later panels read it back in their constructor.
        mVcs.getSettings().setNeedRevertUnchanged(NeedRevertUnchanged());
    }

    @Override
    public void restoreState() {
        mRevertUnchangedBox.setSelected(mVcs.getSettings().getNeedRevertUnchanged());
    }
}
