// Part of the IDE stand-in: one column of an annotation (revision, author, date...).
package com.intellij.openapi.vcs.annotate;

public interface LineAnnotationAspect {
  String getValue(int line);

  String getTooltipText(int line);

  String getId();

  boolean isShowByDefault();
}
