// Part of the IDE stand-in: an object that releases what it holds when it is disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
