// Part of the IDE stand-in: consumes two values.
package com.intellij.util;

public interface PairConsumer<S, T> {
}
