/*
 * Looks up one revision by numeric id in a named repository through a query command, and parses
 * the match into InternalRevisionInfo. execute always runs through the static PlasticShell and
 * accepts only an exact single match.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.query.queryparsers.InternalRevInfoParser;

import java.io.IOException;
import java.util.ArrayList;

public class GetParentInternalRevisionInfoCommand {
    public GetParentInternalRevisionInfoCommand(
            String itemPath, long parentId, String repSpec) {
        mPath = itemPath;
        mParentId = parentId;
        mRepositorySpec = repSpec;

        mParser = new InternalRevInfoParser();
        mRevInfo = null;
    }

    public void execute() throws PlasticException, IOException {
        // For mParentId 42 this reads: revisions where id=42 and (shelve >= 0 or changeset >= 0).
        String queryWhere = "revisions where id=" + mParentId + " and (shelve >= 0 or changeset >= 0)";

        // The repository spec is inserted as given, inside single quotes.
        String onRepository = "on repository '" + mRepositorySpec + "'";

        PlasticCommand cmd = new PlasticCommand(
                14,
                mPath,
                new String[] {
                        queryWhere,
                        onRepository,
                        FIND_FORMAT_PARAMETER,
                        DATE_FORMAT_PARAMETER
                });

        cmd.setLineBounds(
                "start@_@line",
                "new@_@line");

        PlasticShell.execute(cmd);

        mParser.setContent(cmd.getCommandOutput());

        ArrayList revInfo = mParser.parse();

        if (revInfo == null)
            return;

        // Zero matches or several matches leave mRevInfo unchanged. The getter then returns null
        // on a first call, or the previous result after an earlier successful one.
        if (revInfo.size() != 1)
            return;

        mRevInfo = (InternalRevisionInfo) revInfo.get(0);
    }

    public InternalRevisionInfo getInternalRevInfo() {
        return mRevInfo;
    }

    private String mPath;
    private String mRepositorySpec;
    private long mParentId;

    private InternalRevInfoParser mParser;
    private InternalRevisionInfo mRevInfo;

    /**
     * The parser reads fields in this order, and the branch and changeset share one field joined
     * by '#'.
     */
    private static final String FIND_FORMAT_PARAMETER =
            "--format={id}" + "def#_#sep" +
                    "{parent}" + "def#_#sep" +
                    "{date}" + "def#_#sep" +
                    "{branch}#{changeset}" + "def#_#sep" +
                    "{repository}@repserver:{repserver}";

    /**
     * Dates come out as yyyy-MM-ddTHH:mm:ss, with the dashes, T and colons quoted as literals.
     */
    private static final String DATE_FORMAT_PARAMETER = "--dateformat=yyyy'-'MM'-'dd'T'HH':'mm':'ss";
}
