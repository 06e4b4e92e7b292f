/*
 * Runs one long-lived "cm shell" child process and talks to it line by line over its standard
 * input and output in UTF-8. Building a shell checks the client path, launches the process with a
 * temporary communication file, waits for that file to disappear, opens the streams and runs setup
 * command 73. Each execute call first prepares the command: it restarts a dead process, changes
 * directory and may check the connection. It then writes the command line, feeds paths, and
 * collects output until a line starting with "CommandResult", whose number becomes the return
 * value. Cleanup drains any unread output and resets the directory so the next command starts from
 * a known state.
 */
package com.evbetro.plastic.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.logging.Level;

public class PlasticEphemeralShell {

    /**
     * Uses the client path from EnvironmentManager and an empty workspace server argument; the
     * returned shell is already started.
     */
    public static PlasticEphemeralShell build() throws PlasticException {
        return buildWithWkServer("");
    }

    static PlasticEphemeralShell buildWithWkServer(String wkServerArg)
            throws PlasticException {
        return buildExplicit(
                EnvironmentManager.getSafeCmExePath(),
                wkServerArg
        );
    }

    /**
     * A null cmPath falls back to "cm". The process is started before returning, so callers get
     * either a ready shell or an exception.
     */
    static PlasticEphemeralShell buildExplicit(
            String cmPath,
            String wkServerArg)
            throws PlasticException {
        String validCmPath = cmPath != null ? cmPath : DEFAULT_CM_COMMAND;

        // Only the name is checked: it must end in "cm" or "cm.exe", ignoring case; otherwise
        // PlasticInvalidCmException is thrown.
        PlasticProcess.checkIsValidClientExecutable(validCmPath);

        PlasticEphemeralShell result =
                new PlasticEphemeralShell(validCmPath, wkServerArg);

        result.start();

        return result;
    }

    /**
     * The null fallbacks keep every element of the argument array non-null, which Runtime.exec
     * requires; an empty workspace argument is still passed as its own argument.
     */
    private PlasticEphemeralShell(
            String cmPath,
            String wkServerArg) {
        mCmPath= cmPath;

        if (mCmPath == null)
            mCmPath = DEFAULT_CM_COMMAND;

        mWkServerArg = wkServerArg;

        if (mWkServerArg == null)
            mWkServerArg = "";
    }

    /**
     * cancelOnError is forced off in executeAuxCommand, so a nonzero code reaches this method and
     * becomes a PlasticConnectionException carrying the trimmed output.
     */
    void checkConnection() throws PlasticException {
        // 70: connection check command
        PlasticCommand ccCmd = new PlasticCommand(70);
        // Goes straight to the stream without prepareCommand, so there is no restart or directory
        // change here.
        int result = executeAuxCommand(ccCmd);

        if (result == 0)
            return;

        throw new PlasticConnectionException(ccCmd.getCommandOutputStr().trim());
    }

    public int execute(PlasticCommand plasticCmd) throws PlasticException {
        prepareCommand(plasticCmd);

        boolean isCommandResultConsumed = false;

        try {
            writeInputLine(getCommandString(plasticCmd));

            // In block mode every path and the blank terminator line are written before any output
            // is read.
            if (plasticCmd.isBlockExecution())
                writePathsOnBlock(plasticCmd.getPaths());

            File[] paths = plasticCmd.getPaths();
            int currentFile = 0;

            // Leaves only by returning on the result line or by an exception. In non-block mode
            // one path is written per pass, e.g. with 3 paths the third pass writes paths[2] plus
            // the blank line, and later passes write nothing.
            while (true) {
                if (!plasticCmd.isBlockExecution())
                    writeSinglePath(paths, currentFile++, plasticCmd.getNotifier());

                String line = readLineUntilEol(plasticCmd.getSol(), plasticCmd.getEol());

                // Null or blank lines are neither stored nor parsed, but in non-block mode the
                // next pass still writes the next path.
                if (isEmptyLine(line))
                    continue;

                // Records whether the result line was read, so the finally block knows whether it
                // must still drain output up to the result before the next command.
                isCommandResultConsumed = line.startsWith(SHELL_RESULT);

                if (isCommandResultConsumed)
                    return getCheckedResult(line, plasticCmd);

                // Stored lines feed checkResultSize and the text of any error thrown for this
                // command.
                plasticCmd.getCommandOutput().add(line);

                if (plasticCmd.getParser() != null)
                    plasticCmd.getParser().parse(
                            line,
                            plasticCmd.getNotifier(),
                            plasticCmd.isCancelOnError());
            }
        } finally {
            // Runs on success and on exceptions alike, so a failed command does not leave its
            // leftover output for the next one to read.
            cleanUpCommand(plasticCmd, !isCommandResultConsumed);
        }
    }

    /**
     * Sends "exit" and closes the streams first; the finally block destroys the process even when
     * closing throws.
     */
    public void close() {
        try {
            closeStreams();
        } catch(Exception ex) {
            PlasticLog.getPlasticLog().GetLogger().log(Level.SEVERE,
                    "Shell streams couldn't be properly closed: "+ex.getMessage(),
                    ex);
        } finally {
            endProcess();
        }
    }

    /**
     * cancelOnError is turned off so a nonzero code is returned instead of thrown, letting callers
     * decide; the output lines are kept in cmd.
     */
    private int executeAuxCommand(PlasticCommand cmd) throws PlasticException {
        cmd.setCancelOnError(false);
        writeInputLine(getCommandString(cmd));

        String stringResult = consumeOutputUntilResult(cmd);
        return getCheckedResult(stringResult, cmd);
    }

    /**
     * Builds a string only for log messages; each part is followed by a space, e.g. {"cm","shell"}
     * gives "cm shell ".
     */
    private String getCmdString(String[] commands)
    {
        String result= "";

        for(String command:commands)
            result+=command+" ";

        return result;
    }

    /**
     * Steps follow this order: create the file, confirm it exists, build the arguments, launch,
     * then wait until the file is gone. Streams are wrapped only after that wait. If launch or
     * wait fails, the process is destroyed before the exception is rethrown.
     */
    private void start() throws PlasticException {
        File dotNetCommunicationFile= createTmpFile();

        checkCommFileExists(dotNetCommunicationFile);
        String[] cmd= getCmShellCommand(dotNetCommunicationFile);

        PlasticLog.getPlasticLog().GetLogger().log(Level.FINEST,
                "Executing: cm shell command: "+getCmdString(cmd));

        try
        {
            mShell= startProcess(cmd);

            waitShellReady(dotNetCommunicationFile);
        } catch(PlasticException e) {
            endProcess();
            throw e;
        }

        // UTF-8 here matches the --encoding=UTF-8 argument passed to the shell.
        mShellInput=
                new BufferedWriter(
                        new OutputStreamWriter(
                                new BufferedOutputStream(
                                        mShell.getOutputStream()), UTF8));

        mShellOutput=
                new BufferedReader(
                        new InputStreamReader(
                                new BufferedInputStream(
                                        mShell.getInputStream()), UTF8));

        // 73: initial shell setup command
        executeAuxCommand(new PlasticCommand(73));
    }

    /**
     * throwPlasticIOException always throws, so the null check and error message apply only if
     * exec returned no process.
     */
    private Process  startProcess(String[] cmd) throws PlasticException{
        Process result= null;

        try {
            result= Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            PlasticProcess.throwPlasticIOException(e);
        }

        if (result != null)
            return result;

        String errorMessage= String.format("Unable to start plastic process: '%s'",
                getCmdString(cmd));

        PlasticLog.getPlasticLog().GetLogger().log(
                Level.SEVERE,
                errorMessage);

        throw new PlasticException(errorMessage);
    }

    /**
     * Produces, for example, {"cm", "shell", "--encoding=UTF-8",
     * "--commfile=/tmp/cmshell123javaDotNet", ""}; the canonical path may throw IOException, which
     * is rethrown as PlasticException.
     */
    private String[] getCmShellCommand(File tmpCommunicationFile) throws PlasticException {
        String[] result = null;

        try {
            String commFileArg = COMM_FILE_ARG + tmpCommunicationFile.getCanonicalPath();

            result = new String[] {
                        mCmPath,
                        SHELL_COMMAND,
                        DEFAULT_ENCODING_ARG,
                        commFileArg,
                        mWkServerArg
            };

        } catch (IOException e) {
            PlasticProcess.throwPlasticIOException(e);
        }

        return result;
    }

    /**
     * The directory is created if it is missing. createTempFile places an empty file there named
     * with prefix "cmshell" and suffix "javaDotNet", so it exists on return.
     */
    private File createTmpFile() throws PlasticException {
        try {
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
            if (!tempDir.exists())
                tempDir.mkdir();

            return File.createTempFile("cmshell", "javaDotNet");
        }
        catch(IOException ex) {
            throw new PlasticException("Error creating tmp file for .NET-java communication: "+ ex);
        }
    }

    private void checkCommFileExists(File commFile) throws PlasticException {
        if(commFile.exists())
            return;

        String errorMessage= String.format(
                "Temporal communication file does not exist: %s",
                commFile.getAbsolutePath());

        PlasticLog.getPlasticLog().GetLogger().log(Level.SEVERE, errorMessage);

        throw new PlasticException(errorMessage);
    }

    /**
     * Polls every 10 ms for at most 40000 ms, about 4000 checks; the file disappearing counts as
     * ready. The finally block deletes a leftover file on timeout too.
     */
    private void waitShellReady(File tmpFile) throws PlasticException {
        PlasticLog.getPlasticLog().GetLogger().log(Level.FINEST,
                String.format("Waiting for the sync file: %s", tmpFile));

        int retryTime = 0;

        try {
            // Only sleep time is counted, so the real wait can be longer than the limit.
            while (retryTime < MAX_START_SHELL_WAITING_TIME) {
                if (!tmpFile.exists()) {
                    PlasticLog.getPlasticLog().GetLogger().log(Level.FINEST, "Sync completed");
                    return;
                }

                PlasticLog.getPlasticLog().GetLogger().log(Level.FINEST, "Syncing...");
                sleep(SHELL_WAITING_TIME_BETWEEN_RETRIES);
                retryTime += SHELL_WAITING_TIME_BETWEEN_RETRIES;
            }

            PlasticLog.getPlasticLog().GetLogger().log(Level.SEVERE,
                    "Sync error, max timeout reached");

            throw new PlasticException(SHELL_TIMEOUT_ERROR);
        } finally{
            deleteCommFile(tmpFile);
        }
    }

    /**
     * An interrupt is logged and swallowed; callers keep counting the full interval as slept.
     */
    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            PlasticLog.getPlasticLog().GetLogger().log(Level.SEVERE,
                    String.format("Interrupted wait: %s", e.getMessage()),
                    e);
        }
    }

    private void deleteCommFile(File commFile) {
        if(!commFile.exists())
            return;

        PlasticLog.getPlasticLog().GetLogger().log(Level.FINER,"Sync: deleting sync file");
        commFile.delete();
        PlasticLog.getPlasticLog().GetLogger().log(Level.FINER,"Sync file deleted");
    }

    /**
     * The fields are set to null only when every write and close succeeds; a second call after
     * success does nothing.
     */
    private void closeStreams() throws IOException {
        if (mShellInput != null) {
            mShellInput.write("exit\n");
            mShellInput.flush();
            mShellInput.close();
        }

        if (mShellOutput != null)
            mShellOutput.close();

        mShellInput= null;
        mShellOutput= null;
    }

    /**
     * Destroys the process, then waits up to 500 ms (50 checks of 10 ms). The field is cleared
     * whether or not it exited, so isRunning then reports false and the next prepareCommand starts
     * a new process.
     */
    private void endProcess() {
        if (mShell == null)
            return;

        mShell.destroy();

        int waitingTime = 0;
        while (waitingTime < MAX_END_SHELL_WAITING_TIME && isRunning()) {
            sleep(SHELL_WAITING_TIME_BETWEEN_RETRIES);
            waitingTime += SHELL_WAITING_TIME_BETWEEN_RETRIES;
        }

        mShell = null;
    }

    /**
     * The directory is worked out before a possible restart; start() replaces both stream fields,
     * so the writes that follow go to the new process.
     */
    private void prepareCommand(PlasticCommand plasticCmd) throws PlasticException {
        int command= plasticCmd.getCommandId();

        String executionDir =
                getParent(plasticCmd.getExecutionDir(),
                        isParentDirNeededForCommand(command));

        if (!isRunning())
            start();

        setExecutionDir(executionDir);

        if (CommandManager.Get().needCheckConnection(command))
            checkConnection();
    }

    /**
     * For these command ids the parent of the execution path is used even when the path is a
     * directory.
     */
    private boolean isParentDirNeededForCommand(int commandId) {
        return
                commandId == 6
                        || commandId == 10
                        || commandId == 4
                        || commandId == 37;
    }

    /**
     * Blank or null directories are skipped. The path is quoted and only written; no output is
     * read here.
     */
    private void setExecutionDir(String executionDir) throws PlasticException  {
        if (isEmptyLine(executionDir))
            return;

        // 72: change working directory command
        String cmdName= CommandManager.Get().getCommandName(72);
        writeInputLine(String.format("%s \"%s\"", cmdName, executionDir));
    }

    /**
     * Examples: "/ws/src/A.java" gives "/ws/src"; the directory "/ws/src" is kept as is, or gives
     * "/ws" when forced; null or "" gives null, which setExecutionDir skips.
     */
    private String getParent(String path, boolean isForced) {
        if (path== null || path.equals(""))
            return null;

        File file= new File(path);

        if (!isForced && file.isDirectory())
            return path;

        return file.getParent();
    }

    /**
     * Each line is flushed at once so the shell can act on it before we block reading its output.
     */
    private void writeInputLine(String inputLine) throws PlasticException {
        try {
            mShellInput.write(String.format("%s\n", inputLine));
            mShellInput.flush();
        }
        catch(IOException ex) {
            PlasticProcess.throwPlasticIOException(ex);
        }
    }

    /**
     * Any non-null paths array, even an empty one, adds the " -" suffix that marks paths following
     * on input.
     */
    private String getCommandString(PlasticCommand plasticCmd) throws PlasticException {
        String result= CommandManager.Get().getCommandString(
                plasticCmd.getCommandId(),
                plasticCmd.getCommentsFilePath(),
                plasticCmd.getParameters());

        if (plasticCmd.getPaths() != null)
            result+= PIPE;

        return result;
    }

    /**
     * All paths go one per line, then a blank line ends the list, with a single flush at the end.
     */
    private void writePathsOnBlock(File[] paths) throws PlasticException {
        if (paths == null || paths.length == 0)
            return;
        try {
            for (File path : paths) {
                mShellInput.write(String.format("%s\n", path));
            }

            mShellInput.write("\n");
            mShellInput.flush();
        }
        catch(IOException ex) {
            PlasticProcess.throwPlasticIOException(ex);
        }
    }

    /**
     * An index past the end, or null paths, writes nothing. After the last path a blank line ends
     * the list. The notifier hears of each path after it is written.
     */
    private void writeSinglePath(File[] paths, int fileToProcess, INotifier notifier) throws PlasticException {
        if (paths == null || fileToProcess > (paths.length - 1))
            return;

        File path = paths[fileToProcess];

        try
        {
            mShellInput.write(path + "\n");
            mShellInput.flush();

            if (fileToProcess == (paths.length - 1))
            {
                mShellInput.write("\n");
                mShellInput.flush();
            }

            if (notifier != null)
                notifier.StartWork(path);
        }
        catch(IOException ex) {
            PlasticProcess.throwPlasticIOException(ex);
        }
    }

    /**
     * Whitespace-only lines count as empty, so "   " is skipped like null.
     */
    private boolean isEmptyLine(String line) {
        return line == null || line.trim().equals("");
    }

    private void checkResultSize(PlasticCommand plasticCmd) throws PlasticException {
        if (!isProperLength(plasticCmd))
            PlasticProcess.throwNewPlasticException(plasticCmd.getCommandOutput());
    }

    /**
     * With the check on, output needs at least one line per path, e.g. 3 paths and 2 lines fails;
     * getPaths must then be non-null.
     */
    private boolean isProperLength(PlasticCommand plasticCmd) {
        return
                !plasticCmd.isOutputLengthCheck()
                || plasticCmd.getCommandOutput().size() >=
                plasticCmd.getPaths().length;
    }

    /// <summary>
    /// Consumes the output until it finds the result
    /// </summary>
    /// <param name="cmd">If it´s null the output is not stored, otherwise it´s stored in the PlasticCommand class</param>
    /// <returns>The string containing the result</returns>
    private String consumeOutputUntilResult(PlasticCommand cmd)throws PlasticException  {
        // Stops at the first line containing the marker anywhere, unlike execute's startsWith
        // test, or at end of stream. A null return then maps to -1 in getCommandResult. Every line
        // read, including the result, is stored.
        try {
            String line;

            do {
                line= mShellOutput.readLine();

                if (cmd != null)
                    cmd.getCommandOutput().add(line);
            }

            while (line != null && !line.contains(SHELL_RESULT));

            return line;
        }

        catch(IOException ex) {
            // throwPlasticIOException always throws; the return below it is never reached.
            PlasticProcess.throwPlasticIOException(ex);
            return null;
        }
    }

    /// <summary>
    /// Reads from the Output until the line of output ends
    /// </summary>
    /// <param name="startOfLine">this search string is used for check if the result
    /// should be treated as a unique line</param>
    /// <param name="endOfLine">this search string is used for check if it is required
    /// keep reading the the console for consuming all the result</param>
    /// <returns>The line read; a multi-line result is joined with \n.</returns>
    private String readLineUntilEol(String startOfLine, String endOfLine)
            throws PlasticException{
        // Joins lines only when both markers are set and the first line starts with startOfLine.
        // It keeps reading until a line ends with endOfLine, e.g. "<a", "b>" with markers "<" and
        // ">" gives "<a\nb>".
        try {
            String result=  mShellOutput.readLine();

            // End of stream while the process still runs returns null, which execute skips; a dead
            // process throws.
            if (result== null) {
                checkShellIsStillRunning();
                return null;
            }

            if(endOfLine== null || startOfLine == null)
                return result;

            if (!result.startsWith(startOfLine))
                return result;

            while(!result.endsWith(endOfLine)) {
                String newLine = mShellOutput.readLine();

                if(newLine == null) {
                    checkShellIsStillRunning();
                    return result;
                }
                result= result.concat("\n").concat(newLine);
            }

            return result;
        } catch (IOException ex){
            PlasticProcess.throwPlasticIOException(ex);
            return null;
        }
    }

    /**
     * Failures are logged rather than thrown so they do not replace the command's own result or
     * exception. The directory is reset to the temp dir after every command.
     */
    private void cleanUpCommand(PlasticCommand plasticCmd, boolean isConsumeOutputRequired) {
        try {
            if (isConsumeOutputRequired)
                consumeOutputUntilResult(plasticCmd);

            setExecutionDir(System.getProperty("java.io.tmpdir"));

            CommandManager.Get().removeCommentsTempFile(plasticCmd.getCommentsFilePath());
        } catch(PlasticException e) {
            PlasticLog.getPlasticLog().GetLogger().log(Level.SEVERE,
                    "Unable to clean up after command: "+e.getMessage(),
                    e);
        }
    }

    /**
     * The size check runs first, so short output throws even when the code is zero.
     */
    private int getCheckedResult(String resultLine, PlasticCommand plasticCmd)
            throws PlasticException {
        checkResultSize(plasticCmd);

        int result= getCommandResult(resultLine);

        if(result!= 0 && plasticCmd.isCancelOnError())
            throw new PlasticException(plasticCmd.getCommandOutputStr());

        return result;
    }

    /**
     * Parses the text after the first space, e.g. "CommandResult 1" gives 1. With no space,
     * indexOf gives -1 and the whole line is parsed.
     */
    private int getCommandResult(String line) {
        if(line== null)
            return -1;

        return Integer.parseInt(line.substring(line.indexOf(" ") + 1,
                line.length()));
    }

    private void checkShellIsStillRunning() throws PlasticException {
        if(isRunning())
            return;

        throw new PlasticException(SHELL_NOT_RUNNING_ERROR);
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is alive, so catching it
     * means running.
     */
    private boolean isRunning() {
        if(mShell == null)
            return false;

        try {
            mShell.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Null before start and after endProcess; isRunning and prepareCommand use this to decide
     * whether to relaunch.
     */
    private Process mShell;
    private String mCmPath;
    private String mWkServerArg;
    private BufferedWriter mShellInput;
    private BufferedReader mShellOutput;

    private static final Charset UTF8= Charset.forName("UTF8");

    /**
     * execute matches this at the start of a line; consumeOutputUntilResult matches it anywhere in
     * the line.
     */
    private static final String SHELL_RESULT= "CommandResult";
    private static final String PIPE = " -";

    private static final String DEFAULT_CM_COMMAND= "cm";
    private static final String SHELL_COMMAND= "shell";
    private static final String DEFAULT_ENCODING_ARG= "--encoding=UTF-8";
    private static final String COMM_FILE_ARG= "--commfile=";

    private static final String SHELL_NOT_RUNNING_ERROR= "Error running " +
            "command line client on shell mode. The 'cm shell' " +
            "command was launched but the process terminated abnormally.";

    private static final String SHELL_TIMEOUT_ERROR= "Error running " +
            "command line client on shell mode. The 'cm shell' " +
            "command was launched but the process terminated abnormally.";

    /**
     * All three durations are milliseconds.
     */
    private static final int SHELL_WAITING_TIME_BETWEEN_RETRIES= 10;
    private static final int MAX_START_SHELL_WAITING_TIME= 40000;
    private static final int MAX_END_SHELL_WAITING_TIME= 500;
}
