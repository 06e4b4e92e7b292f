/*
 * Modal wizard for checking out from Plastic SCM. Callers add the steps and then call init, which
 * lays out the dialog and fixes its size.
 */
package com.evbetro.intellij.actions.checkoutfromvcs;

import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.project.Project;

public class CheckoutWizard extends AbstractWizard<Step> {
    CheckoutWizard(Project project) {
        super("Checkout from Plastic SCM", project);
    }

    public void init() {
        super.init();
        super.setSize(608, 524);
    }

    protected String getHelpID() {
        return "";
    }

}
