// Part of the IDE stand-in: told when an IDE window gains focus.
package com.intellij.openapi.application;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.Topic;

public interface ApplicationActivationListener {
    Topic<ApplicationActivationListener> TOPIC =
            new Topic<>("application activation", ApplicationActivationListener.class);

    default void applicationActivated(IdeFrame ideFrame) {
    }
}
