/*
 * Produces branch explorer data in two steps, each written to its own temporary file.
 * getExplorerTree asks for a tree, and getLayout takes that tree file and asks for a layout. Both
 * calls run the same command with a subcommand word, an --outputfile pointing at the new temp file
 * and the workspace path. On success the caller owns the returned file and must delete it.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BranchExplorerCommand {

    private WorkspaceInfo mWorkspaceInfo;

    public BranchExplorerCommand(WorkspaceInfo wkInfo) {
        mWorkspaceInfo = wkInfo;
    }

    /**
     * Creates the temp file before running, so the command writes into an existing path given in
     * canonical form.
     */
    public File getExplorerTree() throws PlasticException, IOException {
        File tmpFile = File.createTempFile("explorerTree", "." + "data");

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add("tree");
        parameters.add("--outputfile=" + tmpFile.getCanonicalPath());
        parameters.add("--wk=" + mWorkspaceInfo.getClientPath());

        PlasticCommand cmd = new PlasticCommand(
                61,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));
        try {
            PlasticShell.execute(cmd);
        } catch (PlasticException e) {
            tmpFile.delete();
            throw e;
        }
        return tmpFile;
    }

    /**
     * Expects a tree file such as the one getExplorerTree returns, passed by canonical path in
     * --tree. The layout is written to a second temp file, and the caller keeps ownership of both
     * files.
     */
    public File getLayout(File explorerTreeFile) throws PlasticException, IOException, FileNotFoundException, UnsupportedEncodingException {
        File tmpFile = File.createTempFile("explorerLayout", "." + "data");

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add("layout");
        parameters.add("--outputfile=" + tmpFile.getCanonicalPath());
        parameters.add("--tree=" + explorerTreeFile.getCanonicalPath());
        parameters.add("--wk=" + mWorkspaceInfo.getClientPath());

        PlasticCommand cmd = new PlasticCommand(
                61,
                mWorkspaceInfo.getClientPath(),
                parameters.toArray(new String[parameters.size()]));
        try {
            PlasticShell.execute(cmd);
        } catch (PlasticException e) {
            tmpFile.delete();
            throw e;
        }
        return tmpFile;
    }
}
