// Part of the IDE stand-in: the older name under which the common data keys are reached.
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends CommonDataKeys {
}
