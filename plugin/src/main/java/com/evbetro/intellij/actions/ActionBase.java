/*
 * Base for the plugin's actions: update runs on a background thread and shows an action only when
 * a project is present and PlasticVcs reports itself active, enabling it when PlasticVcs reports
 * itself enabled.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.application.PlasticVcs;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class ActionBase extends AnAction {
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    public void update(AnActionEvent e) {
        Presentation presentation = e.getPresentation();

        Project project = e.getData(CommonDataKeys.PROJECT);
        // Without a project the action is hidden and its enabled state is left unchanged.
        if (project == null) {
            presentation.setVisible(false);
            return;
        }

        presentation.setVisible(PlasticVcs.getInstance(project).isActive());
        presentation.setEnabled(PlasticVcs.getInstance(project).isEnabled());
    }

}
