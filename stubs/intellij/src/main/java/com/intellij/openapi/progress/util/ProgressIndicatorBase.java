// Part of the IDE stand-in: a progress indicator that records its texts and cancel state.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
    private volatile String myText;
    private volatile String myText2;
    private volatile boolean myCanceled;

    @Override
    public void setText(String text) {
        myText = text;
    }

    public String getText() {
        return myText;
    }

    @Override
    public void setText2(String text) {
        myText2 = text;
    }

    public String getText2() {
        return myText2;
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
