// Part of the IDE stand-in: an open project: its folder, services and message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    String getName();

    VirtualFile getBaseDir();

    String getBasePath();

    boolean isDefault();

    boolean isDisposed();

    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);
}
