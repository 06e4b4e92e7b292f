// Part of the IDE stand-in: switches an annotation between merge sources (not offered by the VCS).
package com.intellij.openapi.vcs.annotate;

public interface AnnotationSourceSwitcher {
}
