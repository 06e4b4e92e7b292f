// Part of the IDE stand-in: a connection to a message bus, holding its subscriptions.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBusConnection implements Disposable {
    private final MessageBus myBus;
    private final Map<Topic<?>, List<Object>> myListeners = new ConcurrentHashMap<>();

    MessageBusConnection(MessageBus bus) {
        myBus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        myListeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void disconnect() {
        myBus.disconnect(this);
    }

    @Override
    public void dispose() {
        disconnect();
    }

    List<Object> getListeners(Topic<?> topic) {
        return myListeners.getOrDefault(topic, List.of());
    }
}
