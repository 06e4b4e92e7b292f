// Part of the IDE stand-in: the modality in which posted UI work may run (the stand-in has one).
package com.intellij.openapi.application;

import java.awt.Component;

public final class ModalityState {
    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {
    }

    public static ModalityState stateForComponent(Component component) {
        return ANY;
    }
}
