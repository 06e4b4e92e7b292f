/*
 * Reads one configuration value by key. execute runs cm with the key as its only argument, on an
 * ephemeral shell if one is given and otherwise on the shared PlasticShell. It keeps the first
 * parsed value, as a string, for getParameterValue.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetConfigParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetConfigCommand
{
    public GetConfigCommand(String configKey)
    {
        mParser = new GetConfigParser();
        mConfigKey = configKey;
    }

    public void execute() throws PlasticException, IOException
    {
        execute(null);
    }

    public void execute(PlasticEphemeralShell ephShell) throws PlasticException, IOException
    {
        // This constructor form takes no working directory, unlike the path-based commands.
        PlasticCommand cmd = new PlasticCommand(32, new String[] { mConfigKey });
        if (ephShell == null)
            PlasticShell.execute(cmd);
        else
            ephShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList values = mParser.parse();

        // When nothing is parsed the method returns early and leaves the value unchanged, which is
        // null on a fresh instance. Values after the first are ignored.
        if (values.size() == 0)
            return;

        mConfigValue = values.get(0).toString();
    }

    public String getParameterValue()
    {
        return mConfigValue;
    }

    /////////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////////
    private GetConfigParser mParser = null;
    private String mConfigKey;
    private String mConfigValue;
}
