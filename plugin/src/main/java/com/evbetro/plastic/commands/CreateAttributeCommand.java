/*
 * Creates an attribute by passing one name spec, formatted by SetAttributeCommand.getAttrNameSpec
 * from the attribute, repository and server names, to a command run without an execution path.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

public class CreateAttributeCommand {

    String mAttrName;
    String mRepName;
    String mRepServer;

    public CreateAttributeCommand(
        String attrName,
        String repName,
        String repServer)
    {
        mAttrName = attrName;
        mRepName = repName;
        mRepServer = repServer;
    }

    public void execute() throws PlasticException {
        String []cmdParameters = getParameters();
        PlasticCommand cmd = new PlasticCommand(75, cmdParameters);
        PlasticShell.execute(cmd);
    }

    /**
     * Reuses SetAttributeCommand's spec format so creating and setting an attribute build
     * identical name specs.
     */
    private String[] getParameters() {
        return new String[] {
            SetAttributeCommand.getAttrNameSpec(mAttrName, mRepName, mRepServer)
        };
    }
}
