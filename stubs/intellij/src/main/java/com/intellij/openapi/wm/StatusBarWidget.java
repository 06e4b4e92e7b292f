// Part of the IDE stand-in: a widget of the status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBarWidget extends Disposable {
    String ID();

    WidgetPresentation getPresentation();

    void install(StatusBar statusBar);

    interface WidgetPresentation {
    }
}
