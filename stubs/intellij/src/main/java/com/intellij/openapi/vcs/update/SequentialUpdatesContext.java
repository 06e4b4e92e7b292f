// Part of the IDE stand-in: state carried between the steps of one update (the VCS keeps none).
package com.intellij.openapi.vcs.update;

public interface SequentialUpdatesContext {
}
