// Part of the IDE stand-in: work that runs under a progress indicator.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    private final Project myProject;

    /**
     * The title is dropped, unlike the IDE's Task, which keeps it for its progress display.
     */
    protected Task(Project project, String title) {
        myProject = project;
    }

    public final Project getProject() {
        return myProject;
    }

    public abstract void run(ProgressIndicator indicator);

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) {
            super(project, title);
        }
    }

    public abstract static class ConditionalModal extends Backgroundable {
        public ConditionalModal(Project project, String title, boolean canBeCancelled,
                                PerformInBackgroundOption backgroundOption) {
            super(project, title);
        }
    }
}
