/*
 * Names temp files for revision specs inside the system temp directory with a .plastic suffix, and
 * deletes matching files in the background. removeTmpFiles queues doRemoveTmpFiles on a pooled
 * thread; that method lists the directory through PlasticTempFilesFilter and passes each name to
 * deleteFile.
 */
package com.evbetro.intellij.utils;

import com.evbetro.intellij.plastic.PlasticTempFilesFilter;
import com.intellij.openapi.Disposable;
import com.intellij.util.Alarm;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class TemporaryFilesUtils
{
    static final String PLASTIC_TMP_SUFFIX = ".plastic";

    public static File createTmpFileForRevSpec(String revSpec, int hashCode)
    {
        // For example, revSpec "br:/main/task" with hashCode 7 gives main-task7.plastic in
        // java.io.tmpdir.
        String tmpFileName = getTmpPrefixForRevSpec(revSpec) + hashCode;
        return new File(System.getProperty("java.io.tmpdir"),
                tmpFileName + PLASTIC_TMP_SUFFIX);
    }

    private static String getTmpPrefixForRevSpec(String revSpec)
    {
        String tmpPrefix = revSpec;

        // Only the first marker found, in this order, counts, and only the text after its first
        // occurrence up to any next occurrence is kept; "cs:42" becomes "cs42".
        if (revSpec.indexOf("br:/") != -1)
        {
            tmpPrefix = revSpec.split("br:/")[1];
        }
        else if (revSpec.indexOf("cs:") != -1)
        {
            tmpPrefix = "cs".concat(
                    revSpec.split("cs:")[1]);
        }
        else if (revSpec.indexOf("sh:") != -1)
        {
            tmpPrefix = "sh".concat(
                    revSpec.split("sh:")[1]);
        }
        else if (revSpec.indexOf("revid:") != -1)
        {
            tmpPrefix = "revid".concat(
                    revSpec.split("revid:")[1]);
        }

        // Slashes become dashes so the prefix cannot name a subdirectory.
        return tmpPrefix.replaceAll("/", "-");
    }

    public static void removeTmpFiles()
    {
        Alarm deleteAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, new Disposable()
        {
            public void dispose()
            {
            }
        });

        // A delay of 0 runs the deletion as soon as a pooled thread is free; this call itself
        // returns at once.
        deleteAlarm.addRequest(new Runnable()
        {
            public void run()
            {
                doRemoveTmpFiles();
            }
        }, 0);
    }

    private static void doRemoveTmpFiles()
    {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        final FilenameFilter filter = new PlasticTempFilesFilter();
        String[] children = tmpDir.list(filter);

        for (String child : children)
        {
            deleteFile(new File(tmpDir, child).getPath());
        }
    }

    private static void deleteFile(String path)
    {
        try
        {
            File childFile = new File(path);
            if (!childFile.exists())
                return;

            // Opening a FileWriter empties the file, so its content is gone even when delete fails
            // and removal is left to JVM exit.
            FileWriter out = new FileWriter(childFile);
            out.close();

            if (!childFile.delete())
                childFile.deleteOnExit();
        }
        catch (IOException ignored)
        {
        }
    }
}
