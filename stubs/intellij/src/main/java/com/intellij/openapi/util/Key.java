// Part of the IDE stand-in: a typed key of user data attached to an object.
package com.intellij.openapi.util;

public class Key<T> {
    public Key(String name) {
    }
}
