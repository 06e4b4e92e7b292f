/*
 * Runs the same query as FindCheckoutCommand but adds an output format, so the parser builds
 * CheckoutInfo records instead of bare strings. execute reads the client path once, runs the
 * command through the shared PlasticShell, and stores the parsed records as an array.
 * getCheckedOut returns null before execute.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.CheckoutInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.FindCheckoutInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class FindCheckoutInfoCommand
{
    public FindCheckoutInfoCommand(WorkspaceInfo workspaceInfo) {

        mWorkspaceInfo = workspaceInfo;
        mParser = new FindCheckoutInfoParser();
        mCheckedOut = null;
    }

    public void execute() throws PlasticException, IOException {

        // Read once so that the working directory and the first argument are the same string.
        String clientPath = mWorkspaceInfo.getClientPath();
        PlasticCommand cmd = new PlasticCommand(29,
                clientPath,
                new String[] { clientPath, ARG_CHECKOUT_INFO_FORMAT });
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList<CheckoutInfo> aCheckoutInfo = mParser.parse();
        mCheckedOut = new CheckoutInfo[aCheckoutInfo.size()];
        aCheckoutInfo.toArray(mCheckedOut);
    }

    public CheckoutInfo[] getCheckedOut() {

        return mCheckedOut;
    }
    /////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////
    private WorkspaceInfo mWorkspaceInfo;
    private FindCheckoutInfoParser mParser;
    private CheckoutInfo[] mCheckedOut;

    /**
     * Selects fields {4} and {7}, joined by a fixed separator token; FindCheckoutInfoParser has to
     * agree with this layout.
     */
    private static final String ARG_CHECKOUT_INFO_FORMAT = "--format={4}def#_#sep{7}";
}
