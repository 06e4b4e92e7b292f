/*
 * Static queries for workspaces, repositories, branches, labels and item history. The first two
 * delegate to their own command objects. The rest build a PlasticCommand and run it through
 * PlasticShell. The output lines then go to a ContentParser subclass, and the resulting list is
 * copied into a typed array.
 */
package com.evbetro.plastic.query;

import com.evbetro.plastic.commands.ListRepositoriesCommand;
import com.evbetro.plastic.commands.ListWorkspacesCommand;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.ContentParser;
import com.evbetro.plastic.core.parsers.MachineReadableParser;
import com.evbetro.plastic.query.queryparsers.BranchQueryParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The queries the views need, each run through the shared shell.
 */
public class QueryCommands
{
    /**
     * Short alias for the field separator used in the --format arguments below.
     */
    private static final String SEP = MachineReadableParser.SEPARATOR;

    // One record per revision, so that multi-line comments stay in their record
    private static final String HISTORY_FORMAT = "--format=start@_@line{id}" + SEP + "{branch}" + SEP
        + "{changeset}" + SEP + "{repository}@{repserver}" + SEP + "{date}" + SEP + "{owner}" + SEP
        + "{comment}new@_@line";

    /**
     * execute must run before the getter, which reads what the command collected.
     */
    public static WorkspaceInfo[] GetLocalWorkspaces() throws PlasticException
    {
        ListWorkspacesCommand cmd = new ListWorkspacesCommand();
        cmd.execute();
        return cmd.getLocalWorkspaces();
    }

    public static RepositoryInfo[] GetRepositories() throws PlasticException
    {
        ListRepositoriesCommand cmd = new ListRepositoriesCommand();
        cmd.execute();
        return cmd.getRepositories();
    }

    /**
     * All the branches of the repository, the main branch first.
     */
    public static BranchInfo[] GetBranches(RepositoryInfo repository) throws PlasticException
    {
        // The output is read by BranchQueryParser, which expects five fields in this order: name,
        // repository, owner, date and comment.
        ArrayList result = run(new PlasticCommand(46, new String[] {
            repository.getName(), getFormatArgument(BranchInfo.queryFieldList) }),
            new BranchQueryParser());
        // The array is sized to the list, so toArray fills it in place. An empty result gives an
        // empty array.
        return (BranchInfo[]) result.toArray(new BranchInfo[result.size()]);
    }

    public static LabelInfo[] GetLabels(RepositoryInfo repository) throws PlasticException
    {
        // The label query takes the same five-field format as branches, plus the date format that
        // parseDate expects.
        ArrayList result = run(new PlasticCommand(14, new String[] {
            "labels", "on repository '" + repository.getName() + "'",
            getFormatArgument(BranchInfo.queryFieldList), DateFormatParameter.getDateFormatParameter() }),
            new ContentParser() {
                protected Object parseLine(String line) throws PlasticException
                {
                    // The split is limited to five, so separators inside a label comment stay in
                    // the comment.
                    String[] fields = getFields(line, 5);
                    return new LabelInfo(fields[0], fields[1], fields[2],
                        DateFormatParameter.parseDate(fields[3]), fields[4]);
                }
            });
        return (LabelInfo[]) result.toArray(new LabelInfo[result.size()]);
    }

    /**
     * The revisions of the item, in the order cm lists them.
     */
    public static RevisionInfo[] GetHistory(String path) throws PlasticException
    {
        // The path appears in the query and is also passed to the command itself.
        PlasticCommand cmd = new PlasticCommand(14, path, new String[] {
            "revisions where item='" + path + "'", HISTORY_FORMAT,
            DateFormatParameter.getDateFormatParameter() });
        // The bounds are the markers that HISTORY_FORMAT wraps around each record;
        // ContentParser.parse strips them again.
        cmd.setLineBounds("start@_@line", "new@_@line");

        ArrayList result = run(cmd, new ContentParser() {
            protected Object parseLine(String line) throws PlasticException
            {
                // The seven fields are id, branch, changeset, repository@server, date, owner and
                // comment. The limit keeps separators inside the comment.
                String[] fields = getFields(line, 7);
                // The method's path parameter is captured and stored in every RevisionInfo.
                return new RevisionInfo(path, fields[0], fields[1], fields[2], fields[3],
                    DateFormatParameter.parseDate(fields[4]), fields[5], fields[6]);
            }
        });
        return (RevisionInfo[]) result.toArray(new RevisionInfo[result.size()]);
    }

    /**
     * For example, [name, owner] gives "--format={name}def#_#sep{owner}".
     */
    public static String getFormatArgument(List<String> fields)
    {
        // An empty list gives "--format={}".
        return "--format={" + String.join("}" + SEP + "{", fields) + "}";
    }

    /**
     * The first bad line throws, and any records already parsed are discarded.
     */
    private static ArrayList run(PlasticCommand cmd, ContentParser parser) throws PlasticException
    {
        PlasticShell.execute(cmd);
        // The output is read only after execute has returned.
        parser.setContent(cmd.getCommandOutput());
        return parser.parse();
    }
}
