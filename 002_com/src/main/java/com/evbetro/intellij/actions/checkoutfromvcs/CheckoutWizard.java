package com.evbetro.intellij.actions.checkoutfromvcs;

import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;

/**
 * The wizard for multi-step process of chekingout from Plastic SCM VCS  
 */
public class CheckoutWizard extends AbstractWizard {

    public CheckoutWizard(Project project) {
        super("Checkout from Plastic SCM", project);      
    }
    
    public void init() {
    	super.init();
    	// Applied after super.init() has built the dialog. Fixed size of 608x524 pixels.
    	super.setSize(608, 524);
    }

	@Override
    protected String getHelpID() {
        return "";
    }
}
