// Part of the IDE stand-in: a project's IDE window.
package com.intellij.openapi.wm;

public interface IdeFrame {
    StatusBar getStatusBar();
}
