// Part of the IDE stand-in: the application: its threads, read/write actions and message bus.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

public interface Application {
    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, ModalityState state);

    void invokeAndWait(Runnable runnable);

    boolean isDispatchThread();

    boolean isUnitTestMode();

    void runReadAction(Runnable action);

    <T> T runReadAction(Computable<T> computation);

    void runWriteAction(Runnable action);

    MessageBus getMessageBus();
}
