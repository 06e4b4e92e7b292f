// Part of the IDE stand-in: thrown when the user cancels a running process.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
