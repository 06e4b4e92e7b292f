/*
 * Creates a repository from the server and repository name, with an empty execution path.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

public class CreateRepositoryCommand {

    private String mRepName;
    private String mRepServer;

    public CreateRepositoryCommand(
        String repName,
        String repServer)
    {
        mRepName = repName;
        mRepServer = repServer;
    }

    public void Execute() throws PlasticException {
        // The arguments go server first, then repository name.
        PlasticCommand cmd = new PlasticCommand(
            52,
            "",
            new String[] {
               mRepServer,
               mRepName
            });
        PlasticShell.execute(cmd);
    }

}
