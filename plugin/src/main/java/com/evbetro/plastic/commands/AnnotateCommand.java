/*
 * Runs an annotate command on one path from the workspace client path. It hands the raw output to
 * an AnnotateParser created in the constructor and keeps the parsed lines.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.AnnotateParser;

import java.io.IOException;
import java.util.ArrayList;

public class AnnotateCommand {

    private WorkspaceInfo mWorkspaceInfo;
    private String mPath;

    private AnnotateParser mParser;
    private ArrayList mAnnotatedLines;

    public AnnotateCommand(
            WorkspaceInfo wkInfo,
            String path) {
        mWorkspaceInfo = wkInfo;
        mPath = path;
        // The parser is built once per command object and reused, so every execute replaces its
        // content.
        mParser = new AnnotateParser(path);
    }

    public void execute() throws PlasticException, IOException {
        PlasticCommand cmd;
        cmd = new PlasticCommand(
            39,
            mWorkspaceInfo.getClientPath(),
            new String[]{ mPath });
        // The start and new line marker strings are set on the command before it runs.
        cmd.setLineBounds(
            "start@_@line",
            "new@_@line");
        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        mAnnotatedLines = mParser.parse();
    }

    /**
     * Returns null until execute completes, and the list is untyped, so callers must cast its
     * elements.
     */
    public ArrayList getAnnotatedLines() {
        return mAnnotatedLines;
    }
}
