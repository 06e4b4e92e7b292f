// Part of the IDE stand-in: marks a text that needs no localization.
package com.intellij.openapi.util;

public @interface NlsSafe {
}
