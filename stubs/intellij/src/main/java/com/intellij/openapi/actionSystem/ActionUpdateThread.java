// Part of the IDE stand-in: the thread on which an action's update runs.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
    BGT
}
