/*
 * Static shortcuts that forward cancel and text updates to the progress indicator of the current
 * thread. Each one silently does nothing when no indicator is active, so callers need no null
 * checks.
 */
package com.evbetro.intellij.plastic;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;

public class PlasticProgressIndicator
{
    public static void cancel()
    {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null)
        {
            return;
        }

        indicator.cancel();
    }

    public static void setText(String text)
    {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null)
        {
            return;
        }

        indicator.setText(text);
    }

    public static void setText2(String text)
    {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator == null)
        {
            return;
        }

        indicator.setText2(text);
    }

    private static ProgressIndicator getProgressIndicator()
    {
        // Returns null when the calling thread is not running under a progress indicator.
        return ProgressManager.getInstance().getProgressIndicator();
    }
}
