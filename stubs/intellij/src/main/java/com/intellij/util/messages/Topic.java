// Part of the IDE stand-in: a message bus topic: the listener interface its messages call.
package com.intellij.util.messages;

public class Topic<L> {
    private final Class<L> myListenerClass;

    public Topic(String displayName, Class<L> listenerClass) {
        myListenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return myListenerClass;
    }
}
