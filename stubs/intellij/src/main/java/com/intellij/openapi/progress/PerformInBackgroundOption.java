// Part of the IDE stand-in: whether a task starts in the background.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
}
