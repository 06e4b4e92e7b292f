/*
 * Fetches internal revision details for one path. It runs a listing command with a custom format,
 * passes the raw output to InternalRevInfoParser, and keeps the first parsed entry. The result
 * stays null until an execute call parses at least one entry.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetInternalRevisionInfoCommand {
    public GetInternalRevisionInfoCommand(String path) {
        mPath = path;

        // One parser instance is created here and reused by every execute call.
        mParser = new InternalRevInfoParser();
        mRevInfo = null;
    }

    public void execute() throws PlasticException, IOException {
        execute(null);
    }

    /**
     * A null shell selects the static PlasticShell.
     */
    public void execute(PlasticEphemeralShell shell) throws PlasticException, IOException {
        PlasticCommand cmd = new PlasticCommand(
                35,
                mPath,
                new String[] {
                        mPath, LS_FORMAT_PARAMETER});

        if (shell == null)
            PlasticShell.execute(cmd);
        else
            shell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());
        ArrayList revInfo = mParser.parse();

        // When several entries come back, only the first is kept. A null or empty parse leaves any
        // earlier value in place.
        if ((revInfo != null) && (revInfo.size() >= 1)) {
            mRevInfo = (InternalRevisionInfo) revInfo.get(0);
        }
    }

    public InternalRevisionInfo getInternalRevInfo() {
        return mRevInfo;
    }

    private String mPath;

    private InternalRevInfoParser mParser;
    private InternalRevisionInfo mRevInfo;

    /**
     * The output layout comes from this format, and InternalRevInfoParser reads that output.
     * Changing the fields or their order changes what the parser receives.
     */
    private static final String LS_FORMAT_PARAMETER =
            "--format={revid}def#_#sep{parentrevid}def#_#sep{1:yyyy'-'MM'-'dd'T'HH':'mm':'ss}" +
                    "def#_#sep{location}def#_#sep{repspec}";
}
