// Part of the IDE stand-in: a message bus: connections subscribe to topics, publishers call all subscribers.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
    private final List<MessageBusConnection> myConnections = new CopyOnWriteArrayList<>();

    public MessageBusConnection connect() {
        MessageBusConnection connection = new MessageBusConnection(this);
        myConnections.add(connection);
        return connection;
    }

    /** Gives an object of the topic's listener interface that passes each call to every subscriber. */
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> listenerClass = topic.getListenerClass();
        Object publisher = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(topic, args);
                    // A handler's exception here stops the call from reaching later subscribers,
                    // while the platform's bus still calls the rest.
                    for (MessageBusConnection connection : myConnections) {
                        for (Object listener : connection.getListeners(topic)) {
                            try {
                                method.invoke(listener, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    }
                    return null;
                });
        return listenerClass.cast(publisher);
    }

    void disconnect(MessageBusConnection connection) {
        myConnections.remove(connection);
    }
}
