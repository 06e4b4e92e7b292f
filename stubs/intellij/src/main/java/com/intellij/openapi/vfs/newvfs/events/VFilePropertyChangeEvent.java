// Part of the IDE stand-in: a property (name, writable flag) of a file changes.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final String myPropertyName;
    private final Object myOldValue;
    private final String myOldPath;
    private final String myNewPath;

    public VFilePropertyChangeEvent(VirtualFile file, String propertyName, Object oldValue, Object newValue,
                                    boolean isFromRefresh) {
        super(file, isFromRefresh);
        myPropertyName = propertyName;
        myOldValue = oldValue;
        myOldPath = file.getPath();
        // The newValue argument only feeds the new path of a rename and is not stored; the IDE's
        // event keeps it and returns it from getNewValue.
        myNewPath = VirtualFile.PROP_NAME.equals(propertyName) && file.getParent() != null
                ? file.getParent().getPath() + "/" + newValue : myOldPath;
    }

    public String getPropertyName() {
        return myPropertyName;
    }

    public Object getOldValue() {
        return myOldValue;
    }

    public String getOldPath() {
        return myOldPath;
    }

    public String getNewPath() {
        return myNewPath;
    }
}
