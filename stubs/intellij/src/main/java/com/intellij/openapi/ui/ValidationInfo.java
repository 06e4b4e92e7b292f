// Part of the IDE stand-in: a validation message of a dialog.
package com.intellij.openapi.ui;

public final class ValidationInfo {
    public ValidationInfo(String message) {
    }
}
