/*
 * Validates selector text by writing it to a temporary file and passing that file to a command.
 * The temp file is removed in every outcome.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Checks if a selector's syntax is correct
 */
public class CheckSelectorSyntaxCommand {
    String mSelectorText;

    public CheckSelectorSyntaxCommand(String selectorText) {
        mSelectorText = selectorText;
    }

    /**
     * Converts IO failures into PlasticException so callers handle one exception type, keeping
     * only the IO message.
     */
    public void execute() throws PlasticException {
        try {
            internalExecute();
        } catch (IOException ex) {
            throw new PlasticException("Error setting selector through a file. IO error: " +
                    ex.getMessage());
        }
    }

    public void internalExecute() throws PlasticException,
            IOException {

        File temp = null;
        BufferedWriter out = null;
        try {
            // FileWriter uses the platform default encoding for the selector text.
            temp = File.createTempFile("psel", ".txt");
            out = new BufferedWriter(new FileWriter(temp));
            out.write(mSelectorText);
            // Closing before the command runs flushes the text to disk so the command reads
            // complete content. Nulling the writer keeps finally from closing it a second time.
            out.close();
            out = null;
            PlasticCommand cmd = new PlasticCommand(
                50,
                buildCommandParameters(temp));
            PlasticShell.execute(cmd);
        }
        finally {
            if (out != null) {
                out.close();
            }
            // The file is deleted whether the command succeeds or throws.
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private String[] buildCommandParameters(File selectorTmpFile) {
        StringBuffer sb = new StringBuffer();
        sb.append("--file=");
        // Produces a single parameter of the form --file=<temp path>.
        sb.append(selectorTmpFile.toString());
        return new String[]{sb.toString()};
    }
}
