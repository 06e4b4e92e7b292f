/*
 * Keeps the solved directory conflicts in a map keyed by the conflict, so lookups rely on
 * DirectoryConflict's equals and hashCode. Every method synchronizes on the instance, so callers
 * on different threads see one consistent map.
 */
package com.evbetro.intellij.ui.merge;

import com.evbetro.intellij.ui.merge.actions.ActionsToResolveInfo;
import com.evbetro.plastic.commontypes.merge.DirectoryConflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directory conflicts solved since the last find-merge, in the order they were solved, each
 * with the resolution chosen for it.
 */
public class SolvedConflictsStorer {
    /**
     * LinkedHashMap keeps insertion order; adding a conflict that is already present replaces its
     * resolution without moving it.
     */
    private Map<DirectoryConflict, ActionsToResolveInfo> mSolvedConflicts =
            new LinkedHashMap<DirectoryConflict, ActionsToResolveInfo>();

    public synchronized void add(DirectoryConflict conflict, ActionsToResolveInfo resolveInfo) {
        mSolvedConflicts.put(conflict, resolveInfo);
    }

    public synchronized boolean exists(DirectoryConflict conflict) {
        return mSolvedConflicts.containsKey(conflict);
    }

    public synchronized ActionsToResolveInfo getResolveInfoForConflict(DirectoryConflict conflict) {
        return mSolvedConflicts.get(conflict);
    }

    public synchronized Collection<DirectoryConflict> getConflicts() {
        // Returns a copy of the keys, so callers can iterate it while add or clear run on other
        // threads.
        return new ArrayList<DirectoryConflict>(mSolvedConflicts.keySet());
    }

    public synchronized int count() {
        return mSolvedConflicts.size();
    }

    public synchronized boolean isEmpty() {
        return mSolvedConflicts.isEmpty();
    }

    public synchronized void clear() {
        mSolvedConflicts.clear();
    }
}
