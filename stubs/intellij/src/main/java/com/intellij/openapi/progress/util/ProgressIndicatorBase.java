// Part of the IDE stand-in: a progress indicator that records its cancel state.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
    private volatile boolean myCanceled;

    @Override
    public void setText(String text) {
    }

    @Override
    public void setText2(String text) {
    }

    @Override
    public void cancel() {
        myCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return myCanceled;
    }
}
