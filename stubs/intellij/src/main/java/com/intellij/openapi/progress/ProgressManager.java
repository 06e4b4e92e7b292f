// Part of the IDE stand-in: runs processes with a progress indicator (in the calling thread).
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;

public final class ProgressManager {
    private static final ProgressManager ourInstance = new ProgressManager();

    private final ThreadLocal<ProgressIndicator> myIndicator = new ThreadLocal<>();

    public static ProgressManager getInstance() {
        return ourInstance;
    }

    public ProgressIndicator getProgressIndicator() {
        return myIndicator.get();
    }

    public void runProcess(Runnable process, ProgressIndicator indicator) {
        ProgressIndicator previous = myIndicator.get();
        myIndicator.set(indicator);
        try {
            process.run();
        } finally {
            myIndicator.set(previous);
        }
    }

    public boolean runProcessWithProgressSynchronously(
            Runnable process, String title, boolean canBeCanceled, Project project) {
        // Runs the process in the calling thread and shows nothing, ignoring title, canBeCanceled
        // and project, unlike the IDE, which shows a modal progress dialog.
        ProgressIndicator indicator = new ProgressIndicatorBase();
        try {
            runProcess(process, indicator);
        } catch (ProcessCanceledException e) {
            return false;
        }
        return !indicator.isCanceled();
    }

    public void executeNonCancelableSection(Runnable runnable) {
        runnable.run();
    }
}
