// Part of the IDE stand-in: a holder of a value passed by reference.
package com.intellij.openapi.util;

public class Ref<T> {
}
