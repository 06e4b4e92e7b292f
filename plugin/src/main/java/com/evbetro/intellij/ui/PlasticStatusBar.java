/*
 * Status bar widget that shows a branch and a marker in one icon label as "branch [marker]", with
 * an HTML tooltip that repeats both under a fixed title. setBranch and setMarker queue their
 * changes with invokeLater, so the field write and the refresh of label and tooltip run later on
 * the application's event thread, not in the caller. Each refresh rebuilds both texts from both
 * fields. getPresentation returns null and install and dispose do nothing, so the label from
 * getComponent is the whole widget.
 */
package com.evbetro.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticStatusBar implements CustomStatusBarWidget {
    private final static String DEFAULT_TITLE = "Plastic SCM";

    private JLabel mLabel;
    private String mBranch = "-";
    private String mMarker = "-";

    public PlasticStatusBar() {
        // Both fields start as "-", so the label and tooltip read "- [-]" until setBranch and
        // setMarker run.
        mLabel = new JLabel(getText());
        mLabel.setIcon(IconFactory.BranchIcon);

        updateTooltip();
    }

    /**
     * For example, branch "main" and marker "BL1" give "main [BL1]".
     */
    private String getText() {
        return mBranch + " [" + mMarker + "]";
    }

    private void updateTooltip() {
        String text = "<html>";

        text += DEFAULT_TITLE;
        text += "<br>";
        text += "Branch: <b>" + mBranch + "</b>";
        text += "<br>";
        text += "Label: <b>" + mMarker + "</b>";

        text += "</html>";

        mLabel.setToolTipText(text);
    }

    @NotNull
    @Override
    public String ID() {
        return "PlasticStatus";
    }

    @Nullable
    @Override
    public StatusBarWidget.WidgetPresentation getPresentation() {
        return null;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return mLabel;
    }

    @Override
    public void install(@NotNull StatusBar statusBar) {
    }

    @Override
    public void dispose() {
    }

    /**
     * Returns at once, so a read of the label right after this call can still show the old branch.
     */
    public void setBranch(final String text) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                mBranch = text;

                mLabel.setText(getText());
                updateTooltip();
            }
        });
    }

    public void setMarker(final String text){
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                mMarker = text;

                mLabel.setText(getText());
                updateTooltip();
            }
        });
    }
}
