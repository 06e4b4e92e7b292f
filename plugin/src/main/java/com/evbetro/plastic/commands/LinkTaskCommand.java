/*
 * Links a changeset to a task by running a command with the changeset spec, prefix and task key as
 * arguments, executed from the given workspace directory.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.IOException;

public class LinkTaskCommand 
{
    public LinkTaskCommand(String wkPath, String csSpec, String prefix, String taskKey)
    {
        mCsSpec = csSpec;
        mPrefix = prefix;
        mTaskKey = taskKey;
        mWkPath = wkPath;
    }
    
    public void execute() throws PlasticException, IOException
    {
        PlasticCommand cmd = new PlasticCommand(
                48,
                new String[]{mCsSpec, mPrefix, mTaskKey});

        // The workspace path becomes the working directory rather than a command argument.
        cmd.setExecutionDir(mWkPath);

        PlasticShell.execute(cmd);        
    }
    
    private String mCsSpec;
    private String mPrefix;
    private String mTaskKey;
    private String mWkPath;
}
