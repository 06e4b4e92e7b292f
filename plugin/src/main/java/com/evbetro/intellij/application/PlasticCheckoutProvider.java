/*
 * Provides checkout through the clone dialog only: buildVcsCloneComponent returns a
 * UvcsCloneComponent built from the given project, modality state and listener, while the legacy
 * doCheckout entry point does nothing.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.application.checkout.UvcsCloneComponent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;

import org.jetbrains.annotations.NotNull;

public class PlasticCheckoutProvider implements CheckoutProvider {

    @Deprecated(forRemoval = true)
    @Override
    public void doCheckout(@NotNull Project project, Listener listener) {

    }

    @NotNull
    @Override
    public String getVcsName() {
        return "_PlasticSCM";
    }

    @NotNull
    @Override
    public VcsCloneComponent buildVcsCloneComponent(@NotNull Project project,
                                                    @NotNull ModalityState modalityState,
                                                    @NotNull VcsCloneDialogComponentStateListener listener) {
        return new UvcsCloneComponent(project, modalityState, listener);
    }
}
