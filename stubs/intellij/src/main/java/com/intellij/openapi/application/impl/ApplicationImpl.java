// Part of the IDE stand-in: the application, running UI work on the Swing event thread.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.InvocationTargetException;
import javax.swing.SwingUtilities;

public class ApplicationImpl implements Application {
    private final MessageBus myMessageBus = new MessageBus();

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        // Ignores the state and posts at once, unlike the IDE, which holds the runnable until that
        // modality allows it.
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public boolean isUnitTestMode() {
        return false;
    }

    @Override
    public void runReadAction(Runnable action) {
        action.run();
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public void runWriteAction(Runnable action) {
        // Takes no write lock and makes no event-thread check, unlike the IDE, which enforces
        // both.
        action.run();
    }

    @Override
    public MessageBus getMessageBus() {
        return myMessageBus;
    }
}
