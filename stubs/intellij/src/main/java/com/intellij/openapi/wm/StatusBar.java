// Part of the IDE stand-in: the status bar of an IDE window, holding widgets by id.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBar {
    void addWidget(StatusBarWidget widget, Disposable parentDisposable);

    StatusBarWidget getWidget(String id);

    void removeWidget(String id);

    java.util.Collection<StatusBarWidget> getWidgets();
}
