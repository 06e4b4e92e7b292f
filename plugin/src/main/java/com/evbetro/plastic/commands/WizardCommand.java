package com.evbetro.plastic.commands;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.core.CommandManager;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.util.ArrayList;

/**
 * Runs the client configuration wizard of the given cm in a separate process, from the folder
 * of cm.
 */
public class WizardCommand
{
    public static void launchWizard(String cmPath) throws PlasticException
    {
        PlasticShell.checkValidClientExecutable(cmPath);

        ArrayList<String> cmd = CommandManager.Get().getCommandArray(71, null, null);
        cmd.add(0, cmPath);

        ArrayList<String> output = new ArrayList<String>();

        if (!PlasticShell.simpleExecution(cmd, cmPath, output))
            throw new PlasticException(
                    Localization.bind("wizard.failed", String.join("\n", output)));
    }
}
