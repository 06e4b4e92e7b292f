/*
 * Base action whose menu state follows PlasticVcs for the context's project. Without a project the
 * action is hidden. With one, visibility follows isActive and enablement follows isEnabled, and
 * update runs on a background thread.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticVcs;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vcs.actions.VcsContextFactory;

import org.jetbrains.annotations.NotNull;

public abstract class ActionBase extends AnAction {
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    public void update(AnActionEvent e) {
        VcsContext context = VcsContextFactory.SERVICE.getInstance().createCachedContextOn(e);
        Presentation presentation = e.getPresentation();
        Project project = context.getProject();
        if (project == null) {
            presentation.setVisible(false);
            return;
        }

        // Visibility and enablement are set independently, so an active but disabled VCS shows the
        // action greyed out.
        presentation.setVisible(PlasticVcs.getInstance(project).isActive());
        presentation.setEnabled(PlasticVcs.getInstance(project).isEnabled());
    }
}
