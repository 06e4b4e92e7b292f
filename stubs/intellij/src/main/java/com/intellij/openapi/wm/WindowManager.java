// Part of the IDE stand-in: the IDE window of each project, each with a status bar that keeps its widgets.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowManager {
    private static final WindowManager ourInstance = new WindowManager();

    private final Map<Project, IdeFrame> myFrames = new ConcurrentHashMap<>();

    public static WindowManager getInstance() {
        return ourInstance;
    }

    public IdeFrame getIdeFrame(Project project) {
        return myFrames.computeIfAbsent(project, p -> new Frame());
    }

    private static final class Frame implements IdeFrame {
        private final StatusBar myStatusBar = new WidgetBar();

        @Override
        public StatusBar getStatusBar() {
            return myStatusBar;
        }
    }

    private static final class WidgetBar implements StatusBar {
        private final Map<String, StatusBarWidget> myWidgets = new ConcurrentHashMap<>();

        @Override
        public void addWidget(StatusBarWidget widget, Disposable parentDisposable) {
            // The parentDisposable argument is ignored, so only removeWidget disposes a widget
            // here; the IDE's status bar also removes and disposes the widget when that parent is
            // disposed.
            myWidgets.put(widget.ID(), widget);
            widget.install(this);
        }

        @Override
        public StatusBarWidget getWidget(String id) {
            return myWidgets.get(id);
        }

        @Override
        public java.util.Collection<StatusBarWidget> getWidgets() {
            return myWidgets.values();
        }

        @Override
        public void removeWidget(String id) {
            StatusBarWidget widget = myWidgets.remove(id);
            if (widget != null)
                widget.dispose();
        }
    }
}
