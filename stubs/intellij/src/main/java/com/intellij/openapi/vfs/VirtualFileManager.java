// Part of the IDE stand-in: the VFS listeners, and the sending of VFS events around a change.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VirtualFileManager {
    private static final VirtualFileManager ourInstance = new VirtualFileManager();

    private final List<AsyncFileListener> myAsyncListeners = new CopyOnWriteArrayList<>();
    private final List<VirtualFileListener> myListeners = new CopyOnWriteArrayList<>();

    public static VirtualFileManager getInstance() {
        return ourInstance;
    }

    public void addAsyncFileListener(AsyncFileListener listener, Disposable parentDisposable) {
        // The parent disposable is ignored here, so the listener stays registered for good, while
        // the IDE removes it when that disposable is disposed.
        myAsyncListeners.add(listener);
    }

    public void addVirtualFileListener(VirtualFileListener listener) {
        myListeners.add(listener);
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        myListeners.remove(listener);
    }

    public VirtualFile findFileByUrl(String url) {
        String prefix = "file://";
        return url.startsWith(prefix) ? LocalFileSystem.getInstance().findFileByPath(url.substring(prefix.length())) : null;
    }

    public void asyncRefresh(Runnable postAction) {
        // The virtual files read the disk on each call, so only the post action is left to run.
        ApplicationManager.getApplication().invokeLater(postAction);
    }

    public void refreshWithoutFileWatcher(boolean asynchronous) {
        // The virtual files read the disk on each call, so there is nothing to reload.
    }

    /** Sends the events to the listeners before and after {@code change}, which changes the disk as they tell. */
    public void fireEvents(List<? extends VFileEvent> events, Runnable change) {
        List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
        for (AsyncFileListener listener : myAsyncListeners) {
            AsyncFileListener.ChangeApplier applier = listener.prepareChange(events);
            if (applier != null)
                appliers.add(applier);
        }
        appliers.forEach(AsyncFileListener.ChangeApplier::beforeVfsChange);
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            for (VirtualFileListener listener : myListeners) {
                if (event instanceof VFileDeleteEvent)
                    listener.beforeFileDeletion(new VirtualFileEvent(file));
                else if (event instanceof VFileContentChangeEvent)
                    listener.beforeContentsChange(new VirtualFileEvent(file));
                else if (event instanceof VFileMoveEvent)
                    listener.beforeFileMovement(new VirtualFileMoveEvent(file));
                else if (event instanceof VFilePropertyChangeEvent)
                    listener.beforePropertyChange(new VirtualFilePropertyEvent(file));
            }
        }
        change.run();
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            for (VirtualFileListener listener : myListeners) {
                if (event instanceof VFileCreateEvent)
                    listener.fileCreated(new VirtualFileEvent(file));
                else if (event instanceof VFileDeleteEvent)
                    listener.fileDeleted(new VirtualFileEvent(file));
                else if (event instanceof VFileContentChangeEvent)
                    listener.contentsChanged(new VirtualFileEvent(file));
                else if (event instanceof VFileMoveEvent)
                    listener.fileMoved(new VirtualFileMoveEvent(file));
                else if (event instanceof VFilePropertyChangeEvent)
                    listener.propertyChanged(new VirtualFilePropertyEvent(file));
            }
        }
        appliers.forEach(AsyncFileListener.ChangeApplier::afterVfsChange);
    }
}
