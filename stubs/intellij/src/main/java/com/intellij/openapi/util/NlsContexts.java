// Part of the IDE stand-in: annotations that mark where a localized text is shown.
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class NlsContexts {
    @Target(ElementType.TYPE_USE)
    public @interface DetailedDescription {
    }
}
