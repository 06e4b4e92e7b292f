/*
 * Callbacks that MergeController calls when a find-merge or conflict resolution ends, and when a
 * merge ends.
 */
package com.evbetro.core.merge;

public interface IFindMergeListener
{
	void notifyEndFindMerge();
    void notifyEndMerge();
}
