// Part of the IDE stand-in: a service whose state the IDE saves and loads.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
