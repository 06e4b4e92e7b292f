package com.evbetro.plastic.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class PlasticShell {

    public static void testConnection(String pathToCm) throws PlasticException {
        // This uses its own shell, separate from the shared one, and always closes it. Non-Plastic
        // exceptions become a connection error.
        PlasticEphemeralShell shell= PlasticEphemeralShell.buildExplicit(pathToCm, "");
        try {
            shell.checkConnection();
        } catch (PlasticException e) {
            throw e;
        } catch(Exception ex) {
            throw new PlasticConnectionException("Could not execute Plastic SCM shell " + pathToCm);
        } finally {
            shell.close();
        }
    }

    /// <summary>
    /// Executes a PlasticCommand.
    /// </summary>
    /// <param name="plasticCmd">command to execute</param>
    /// <returns>the result of the command</returns>
    public static int execute(PlasticCommand plasticCmd) throws PlasticException  {
        // All commands share one lazily built shell, and mLock serialises them so that their input
        // and output lines never interleave.
        synchronized(mLock) {
            PlasticEphemeralShell shell= getShell(plasticCmd);
            return shell.execute(plasticCmd);
        }
    }

    /// <summary>
    /// Closes the shared shell and ends its process
    /// </summary>
    public static void endShell() {
        synchronized(mLock) {
            if(mShell == null)
                return;

            mShell.close();
            mShell = null;
        }
    }

    /// <summary> Checks that the given path to the cm.exe executable is ok </summary>
    /// <param name="pathToCm">path to the cm.exe executable file.</param>
    public static void checkValidClientExecutable(String pathToCm)
            throws PlasticException {
        PlasticProcess.checkIsValidClientExecutable(pathToCm);
    }

    /// <summary>
    /// Executes the PlasticCommand in a separate cm process
    /// </summary>
    /// <param name="command">command to execute</param>
    /// <param name="executionPath">path to be used as working dir for the execution.</param>
    /// <returns>bool indicating whether the execution was ok.</returns>
    public static boolean simpleExecution(
            PlasticCommand command,
            String executionPath,
            ArrayList output)
            throws PlasticException, IOException, InterruptedException{
        ArrayList cmd =
                CommandManager.Get().getCommandArray(
                        command.getCommandId(),
                        null,
                        command.getParameters());

        // The cm path is prepended as the executable, ahead of the command arguments.
        cmd.add(0, EnvironmentManager.getCmExePath());
        return simpleExecution(cmd, executionPath, output);
    }

    /// <summary>
    /// Executes a command line in a separate process.
    /// </summary>
    /// <param name="cmd">List containing the executable and the arguments for the command that we want to execute</param>
    /// <param name="executionPath">path to be used as working dir for the execution.</param>
    /// <returns>bool indicating whether the execution was ok.</returns>
    public static boolean simpleExecution(
            ArrayList cmd,
            String executionPath,
            ArrayList output) throws PlasticException {
        Process proc = null;
        BufferedReader outReader = null;
        BufferedReader errorReader= null;
        BufferedWriter inputWriter = null;

        try {
            ArrayList commandOutput= new ArrayList();
            ArrayList errorOutput= new ArrayList();

            File executionDir= getExecutionDirFromPath(executionPath);

            try {
                proc= Runtime.getRuntime().exec(
                        (String[])cmd.toArray(new String[cmd.size()]), null, executionDir);
            } catch (IOException ex) {
                PlasticProcess.throwPlasticIOException(ex);
            }

            outReader = new BufferedReader(
                    new UnicodeReader(
                            new BufferedInputStream(
                                    proc.getInputStream()), null));

            errorReader = new BufferedReader(
                    new UnicodeReader(
                            new BufferedInputStream(
                                    proc.getErrorStream()), null));

            inputWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new BufferedOutputStream(
                                    proc.getOutputStream())));

            String line = "";
            // stderr is read to its end on its own thread while stdout is read to its end here, so
            // that neither pipe fills and blocks the child. Both are read at least once, even when
            // the process has already exited, and again until it has.
            final BufferedReader errorLines = errorReader;
            final IOException[] errorFailure = new IOException[1];
            Thread errorThread = new Thread(() -> {
                try {
                    String errorLine;
                    while((errorLine = errorLines.readLine()) != null) {
                        errorOutput.add(errorLine);
                    }
                } catch(IOException ex) {
                    errorFailure[0] = ex;
                }
            });
            errorThread.start();
            do {
                try {
                    while((line = outReader.readLine()) != null) {
                        commandOutput.add(line);
                    }
                    errorThread.join();
                    if (errorFailure[0] != null)
                        throw errorFailure[0];
                } catch(IOException ex) {
                    PlasticProcess.throwPlasticIOException(ex);
                } catch(InterruptedException ex) {
                    throw new PlasticException(ex.toString());
                }
            } while (!PlasticProcess.processDone(proc));

            output.addAll(commandOutput);
            output.addAll(errorOutput);

            // An exception is thrown only when there is stdout and a non-zero exit. Otherwise true
            // needs both exit 0 and empty stderr; for example, exit 0 with one stderr line returns
            // false.
            if(commandOutput.size() > 0 && proc.exitValue() != 0)
                PlasticProcess.throwNewPlasticException(commandOutput);

            return proc.exitValue() == 0 && errorOutput.size() == 0;

        } finally {
            endSimpleExecution(proc, outReader, errorReader, inputWriter);
        }
    }

    private static File getExecutionDirFromPath(String path) {
        File pathFile= new File(path);

        // A path that is not a directory, such as a file, runs in its parent directory.
        if(!pathFile.isDirectory()) {
            return pathFile.getParentFile();
        }
        return pathFile;
    }

    private static PlasticEphemeralShell  getShell(PlasticCommand plasticCmd)
            throws PlasticException {
        if(mShell != null)
            return mShell;

        String workspaceServerArg= "";

        // 58: the first parameter of this command is passed to the shell as workspace server argument
        if (plasticCmd.getCommandId() == 58)
            workspaceServerArg= getWorkspaceServerArgument(plasticCmd.getParameters());

        mShell = PlasticEphemeralShell.buildWithWkServer(workspaceServerArg);
        return mShell;
    }

    private static String getWorkspaceServerArgument(String[] parameters) {
        if (parameters == null || parameters.length == 0)
            return "";

        return CommandManager.quote(parameters[0]);
    }

    private static void endSimpleExecution(Process proc,
                                           BufferedReader outReader,
                                           BufferedReader errorReader,
                                           BufferedWriter inputWriter)
            throws PlasticException {
        // When proc is set, all three streams were created, so they are closed together.
        if(proc== null)
            return;

        try {
            outReader.close();
            errorReader.close();
            inputWriter.close();
        } catch (IOException ex) {
            PlasticProcess.throwPlasticIOException(ex);
        }
    }

    //GUARDED_BY(mLock)
    private static PlasticEphemeralShell mShell = null;
    private static final Object mLock= new Object();
}
