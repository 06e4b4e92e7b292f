/*
 * Writes the selector text as UTF-8 into a new temp file, passes that file's path to one command
 * run from the workspace's client path, and deletes the file in finally. The file is deleted
 * whether the command succeeds or throws.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sets the workspace selector. The text goes through a temp file passed as --file=, deleted
 * afterwards.
 */
public class SetWorkspaceSelectorCommand
{
    public SetWorkspaceSelectorCommand(WorkspaceInfo workspaceInfo, String selectorText)
    {
        mWorkspaceInfo = workspaceInfo;
        mSelectorText = selectorText;
    }

    public void execute() throws PlasticException
    {
        File selectorFile = null;
        try {
            // Created in the default temp directory with the prefix psel and the suffix .txt.
            selectorFile = File.createTempFile("psel", ".txt");
            Files.write(selectorFile.toPath(), mSelectorText.getBytes(StandardCharsets.UTF_8));

            PlasticShell.execute(new PlasticCommand(
                    13,
                    mWorkspaceInfo.getClientPath(),
                    new String[] {"--file=" + selectorFile}));
        } catch (IOException ex) {
            // Only IOExceptions from creating or writing the file are wrapped here; a
            // PlasticException from the command passes through unchanged.
            throw new PlasticException(
                    "Error setting selector through a file. IO error: " + ex.getMessage());
        } finally {
            // The null check covers createTempFile failing before any file exists.
            if (selectorFile != null)
                selectorFile.delete();
        }
    }

    private WorkspaceInfo mWorkspaceInfo;
    private String mSelectorText;
}
