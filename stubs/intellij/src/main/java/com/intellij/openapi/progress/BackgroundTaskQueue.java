// Part of the IDE stand-in: runs tasks one after the other (here at once, in the calling thread).
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;

public class BackgroundTaskQueue {
    private static final Logger LOG = Logger.getInstance("BackgroundTaskQueue");

    public BackgroundTaskQueue(Project project, String title) {
    }

    public synchronized void run(Task.Backgroundable task) {
        ProgressIndicator indicator = new ProgressIndicatorBase();
        try {
            ProgressManager.getInstance().runProcess(() -> task.run(indicator), indicator);
        } catch (ProcessCanceledException ignored) {
        } catch (RuntimeException e) {
            LOG.error(e);
        }
    }
}
