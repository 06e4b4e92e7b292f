/*
 * Static helpers used by the shell classes: they test whether a child process has exited, turn
 * captured output or I/O failures into PlasticException, and accept a client path by its name
 * ending.
 */
package com.evbetro.plastic.core;

import java.io.IOException;
import java.util.ArrayList;

class PlasticProcess {
    /**
     * exitValue throws while the process runs, so true means it has exited.
     */
    static boolean processDone(Process process) {
        try {
            process.exitValue();
            return true;
        } catch(IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * Lines are joined with the platform separator; empty output gets a generic message. It always
     * throws.
     */
    static void throwNewPlasticException(ArrayList commandOutput)
            throws PlasticException {
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < commandOutput.size(); i++)
        {
            buffer.append((String)commandOutput.get(i));
            buffer.append(System.getProperty("line.separator"));
        }

        String exceptionMessage= buffer.toString();

        if(exceptionMessage.compareTo("") == 0)
            exceptionMessage = "An unexpected error ocurred (the command output " +
                    "was empty). The operation did not complete successfully.";

        throw new PlasticException(exceptionMessage);
    }

    /**
     * Always throws; only the IOException message is kept.
     */
    static void throwPlasticIOException(IOException ex)
            throws PlasticException {
        throw new PlasticException(String.format(
                "There was a problem between the IDE and Plastic SCM communication " +
                        "through the console: %s", ex.getMessage()));
    }

    static void checkIsValidClientExecutable(String pathToCm) throws PlasticException {
        if(!isCmExecutable(pathToCm)) {
            throw new PlasticInvalidCmException(
                    pathToCm + " is not a valid Plastic SCM executable.");
        }
    }

    /**
     * Case-insensitive suffix test, e.g. "C:\Bin\CM.EXE" passes; the file is not checked on disk.
     */
    private static boolean isCmExecutable(String path) {
        path= path.toLowerCase();
        return (path.endsWith("cm.exe") || path.endsWith("cm"));
    }
}
