// Part of the IDE stand-in: the progress of a running process: its texts and cancel state.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void setText(String text);

    void setText2(String text);

    void cancel();

    boolean isCanceled();
}
