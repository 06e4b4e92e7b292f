// Part of the IDE stand-in: a typed key of an action's data context.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private DataKey() {
    }

    public static <T> DataKey<T> create(String name) {
        return new DataKey<>();
    }
}
