// Part of the IDE stand-in: a project opened from a folder, creating its services on first use.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectImpl implements Project {
    private final File myDir;
    private final MessageBus myMessageBus = new MessageBus();
    private final Map<Class<?>, Class<?>> myImplementations = new LinkedHashMap<>();
    private final Map<Class<?>, Object> myServices = new LinkedHashMap<>();
    private volatile boolean myDisposed;

    public ProjectImpl(File dir) {
        myDir = dir.getAbsoluteFile();
    }

    /** Declares the class that implements a service (as a projectService entry of plugin.xml does). */
    public synchronized void registerService(Class<?> serviceClass, Class<?> implementationClass) {
        myImplementations.put(serviceClass, implementationClass);
    }

    @Override
    public String getName() {
        return myDir.getName();
    }

    @Override
    public VirtualFile getBaseDir() {
        return LocalFileSystem.getInstance().findFileByIoFile(myDir);
    }

    @Override
    public String getBasePath() {
        return myDir.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isDisposed() {
        return myDisposed;
    }

    @Override
    public MessageBus getMessageBus() {
        return myMessageBus;
    }

    @Override
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = myServices.get(serviceClass);
        if (service == null) {
            // An unregistered concrete class is created as its own implementation, unlike the IDE,
            // which returns null for a class that is neither registered nor a light service.
            Class<?> implementation = myImplementations.getOrDefault(serviceClass, serviceClass);
            if (implementation.isInterface() || Modifier.isAbstract(implementation.getModifiers()))
                return null;
            service = create(implementation);
            myServices.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    @Override
    public void dispose() {
        myDisposed = true;
        for (Object service : myServices.values()) {
            if (service instanceof Disposable)
                ((Disposable) service).dispose();
        }
    }

    private Object create(Class<?> implementation) {
        try {
            Constructor<?> constructor;
            try {
                constructor = implementation.getDeclaredConstructor(Project.class);
            } catch (NoSuchMethodException e) {
                constructor = implementation.getDeclaredConstructor();
            }
            constructor.setAccessible(true);
            return constructor.getParameterCount() == 1 ? constructor.newInstance(this) : constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + implementation.getName(), e);
        }
    }
}
