/*
 * Static pass-throughs to the progress indicator that ProgressManager reports for the current
 * thread. Each call looks the indicator up again and quietly does nothing, or returns false or
 * null, when the thread has none, so callers can report progress without checking whether they run
 * under a progress task.
 */
package com.evbetro.intellij.plastic;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;

public class PlasticProgressIndicator {
    public static void start() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.start();
    }

    public static void stop() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.stop();
    }

    public static boolean isRunning() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return false;

        return pi.isRunning();
    }

    public static void cancel() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.cancel();
    }

    public static void setText(String text) {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.setText(text);
    }

    public static String getText() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return null;

        return pi.getText();
    }

    public static void setText2(String text) {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.setText2(text);
    }

    public static void startNonCancelableSection() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.startNonCancelableSection();
    }

    public static void finishNonCancelableSection() {
        ProgressIndicator pi = getProgressIndicator();

        if (pi == null)
            return;

        pi.finishNonCancelableSection();
    }

    /**
     * Looked up per call rather than stored, because the result depends on the calling thread and
     * may be null.
     */
    private static ProgressIndicator getProgressIndicator() {
        return ProgressManager.getInstance().getProgressIndicator();
    }
}
