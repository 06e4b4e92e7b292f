// Part of the IDE stand-in: the event given to an action, with the data context the caller fills.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.util.Map;

public class AnActionEvent {
    private final Map<DataKey<?>, Object> myDataContext;
    private final Presentation myPresentation = new Presentation();

    public AnActionEvent(Map<DataKey<?>, Object> dataContext) {
        myDataContext = dataContext;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) {
        return (T) myDataContext.get(key);
    }

    public Presentation getPresentation() {
        return myPresentation;
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }
}
