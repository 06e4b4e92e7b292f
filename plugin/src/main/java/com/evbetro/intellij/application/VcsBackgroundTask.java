/*
 * Runs a VcsOperation as an IntelliJ task that is modal or backgrounded according to the given
 * option.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.VcsOperation;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VcsBackgroundTask extends Task.ConditionalModal {
    VcsOperation mOperation;
    Project mProject;

    public VcsBackgroundTask(@Nullable Project project, @NotNull String title, @NotNull PerformInBackgroundOption backgroundOption, @NotNull VcsOperation operation) {
        // Passing false makes the task non-cancellable from its progress indicator.
        super(project, title, false, backgroundOption);

        mOperation = operation;
        // This check runs only when JVM assertions are enabled.
        assert mOperation != null;

        mProject = project;
    }

    @Override public void run(@NotNull ProgressIndicator indicator) {
        // The platform calls this once the task is queued; the indicator is not used here.
        mOperation.executeOrLog(mProject, true, false);
    }
}
