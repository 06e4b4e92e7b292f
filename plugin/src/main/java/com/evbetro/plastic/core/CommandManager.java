package com.evbetro.plastic.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows the cm verb of each command id and writes the command lines.
 */
public class CommandManager
{
    public static CommandManager Get()
    {
        return mInstance;
    }

    /**
     * Wraps the value in double quotes, doubling the quotes inside; backslashes stay literal.
     * For example, C:\a "b" gives "C:\a ""b""".
     */
    public static String quote(String value)
    {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    public boolean needCheckConnection(int commandId)
    {
        return CONNECTION_CHECKED.contains(commandId);
    }

    /**
     * The verb, followed by the fixed words of the id if it has any.
     */
    public String getCommandName(int commandId) throws PlasticException
    {
        String result = COMMANDS.get(commandId);

        if (result == null)
            throw new PlasticException("Unknown cm command id: " + commandId);

        return result;
    }

    /**
     * The line for the shell: every parameter quoted, null and empty ones left out, then the
     * comments file option. For example, (18, null, {"a b", ""}) gives: cat "a b"
     */
    public String getCommandString(int commandId, String commentsFile, String[] params)
            throws PlasticException
    {
        StringBuilder result = new StringBuilder(getCommandName(commandId));

        for (String param : getPresentParams(params))
            result.append(' ').append(quote(param));

        if (commentsFile != null)
            result.append(' ').append(COMMENTS_FILE_OPTION).append(quote(commentsFile));

        return result.toString();
    }

    /**
     * The same words as getCommandString, one per element and unquoted, for a separate process.
     */
    public ArrayList<String> getCommandArray(int commandId, String commentsFile, String[] params)
            throws PlasticException
    {
        ArrayList<String> result = new ArrayList<String>(
                Arrays.asList(getCommandName(commandId).split(" ")));

        result.addAll(getPresentParams(params));

        if (commentsFile != null)
            result.add(COMMENTS_FILE_OPTION + commentsFile);

        return result;
    }

    /**
     * Writes the comments to a new UTF-8 temp file and returns its path.
     */
    String writeCommentsTempFile(String comments) throws PlasticException
    {
        try {
            File result = File.createTempFile("cmcomments", ".txt");
            Files.write(result.toPath(), comments.getBytes(StandardCharsets.UTF_8));
            return result.getPath();
        } catch (IOException ex) {
            throw new PlasticException("Error writing the comments file: " + ex.getMessage());
        }
    }

    public void removeCommentsTempFile(String commentsFile)
    {
        if (commentsFile != null)
            new File(commentsFile).delete();
    }

    private static List<String> getPresentParams(String[] params)
    {
        ArrayList<String> result = new ArrayList<String>();

        if (params == null)
            return result;

        for (String param : params) {
            if (param != null && !param.isEmpty())
                result.add(param);
        }

        return result;
    }

    private static void add(int commandId, String name)
    {
        COMMANDS.put(commandId, name);
    }

    private static final String COMMENTS_FILE_OPTION = "--commentsfile=";

    private static final Map<Integer, String> COMMANDS = new HashMap<Integer, String>();

    static {
        add(0, "getstatus");
        add(1, "add");
        add(2, "checkin");
        add(3, "checkout");
        add(4, "undocheckout");
        add(5, "update");
        add(6, "move");
        add(7, "diff");
        add(8, "switch");
        add(9, "mkworkspace");
        add(10, "remove");
        add(11, "getworkspacefrompath");
        add(12, "getselector");
        add(13, "setselector");
        add(14, "find");
        add(16, "getworkspaceworkinginfo");
        add(18, "cat");
        add(20, "merge");
        add(21, "merge --merge");
        add(22, "mkbranch");
        add(23, "mklabel");
        add(24, "label");
        add(29, "findcheckouts");
        add(32, "getconfig");
        add(33, "findchanged");
        add(34, "findprivate");
        add(35, "ls");
        add(36, "uncounchanged");
        add(37, "mvworkspace");
        add(39, "annotate");
        add(40, "getstatus --revinfo");
        add(41, "listworkspaces");
        add(42, "listrepositories");
        add(43, "getworkspacestatus");
        add(44, "rmworkspace");
        add(45, "log");
        add(46, "getmainbranch");
        add(48, "linktask");
        add(50, "checkselectorsyntax");
        add(51, "manipulateselector");
        add(52, "mkrepository");
        add(53, "findonlychanged");
        add(57, "getchanges");
        add(59, "describebranchhistory");
        add(61, "branchexplorer");
        add(64, "getworkspacetreenodestatus");
        add(65, "ignorepattern");
        add(70, "checkconnection");
        add(71, "configure");
        add(72, "cd");
        add(73, "setup");
        add(75, "mkattribute");
        add(76, "issuetracker");
        add(77, "isdynamicworkspace");
        add(78, "undo");
    }

    /**
     * Commands whose failure to reach the server is reported as a connection error: the status,
     * revision and workspace queries the IDE runs on its own.
     */
    private static final List<Integer> CONNECTION_CHECKED = Arrays.asList(14, 35, 40, 41);

    private static final CommandManager mInstance = new CommandManager();
}
