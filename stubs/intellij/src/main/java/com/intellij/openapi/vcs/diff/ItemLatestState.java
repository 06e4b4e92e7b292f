// Part of the IDE stand-in: the latest repository state of an item (the VCS answers none).
package com.intellij.openapi.vcs.diff;

public class ItemLatestState {
}
