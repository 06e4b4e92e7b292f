/*
 * Exercises the command layer: how commands become cm command lines, how the shell classes
 * exchange lines with a cm process and turn a non-zero CommandResult into a return value or an
 * exception, and how a separate process is read to the end. The shell checks run against a small
 * shell script written to a temporary folder, so they are skipped where the path separator is a
 * backslash.
 */
package com.evbetro.plastic.core;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLayerTest
{
    @Test
    public void writesCommandLines() throws Exception
    {
        CommandManager manager = CommandManager.Get();

        // Each argument is quoted with inner quotes doubled, so say "hi" becomes "say ""hi""". A
        // trailing backslash is kept as is, the empty and null arguments are dropped, and the
        // comments file comes last as a quoted --commentsfile option.
        Assert.assertEquals("cat \"C:\\tmp\\\" \"say \"\"hi\"\"\" --commentsfile=\"/tmp/c.txt\"",
                manager.getCommandString(18, "/tmp/c.txt", new String[] {"C:\\tmp\\", "say \"hi\"", "", null}));
        Assert.assertEquals("listworkspaces", manager.getCommandString(41, null, null));
        // The array form keeps each argument as one unquoted element, including the one with a
        // space.
        Assert.assertEquals(Arrays.asList("getstatus", "--revinfo", "a b", "--commentsfile=/c"),
                manager.getCommandArray(40, "/c", new String[] {"a b"}));

        PlasticCommand cmd = new PlasticCommand(23, new String[] {"BL1"});
        // A command has no comments file until setComments writes the text, newlines included, to
        // a temporary file whose path it then reports.
        Assert.assertNull(cmd.getCommentsFilePath());
        cmd.setComments("first line\nsecond");
        File comments = new File(cmd.getCommentsFilePath());
        Assert.assertEquals("first line\nsecond", Files.readString(comments.toPath()));
        manager.removeCommentsTempFile(comments.getPath());
        Assert.assertFalse(comments.exists());
    }

    /**
     * A fake cm speaking the shell protocol logs every line it gets and answers each command with
     * an error line and "CommandResult 1".
     */
    @Test
    public void shellsReportFailingResult() throws Exception
    {
        Assume.assumeFalse(File.separatorChar == '\\');
        File dir = Files.createTempDirectory("fakecm").toFile();
        File log = new File(dir, "input.log");
        File cm = new File(dir, "cm");
        // Besides the answers described above, setup answers CommandResult 0, and a command ending
        // in " -" reads one path per line up to a blank line and answers CommandResult 1 without
        // an error line. The script also deletes any file passed as --commfile.
        Files.writeString(cm.toPath(), "#!/bin/sh\n"
                + "for a in \"$@\"; do case \"$a\" in --commfile=*) rm -f \"${a#--commfile=}\";; esac; done\n"
                + "while IFS= read -r line; do\n"
                + "  echo \"$line\" >> '" + log + "'\n"
                + "  case \"$line\" in\n"
                + "    exit) exit 0;;\n"
                + "    cd\\ *) ;;\n"
                + "    setup) echo \"CommandResult 0\";;\n"
                + "    *\\ -) while IFS= read -r p && [ -n \"$p\" ]; do echo \"$p\" >> '" + log + "'; done\n"
                + "       echo \"CommandResult 1\";;\n"
                + "    *) echo \"error: ${line%% *} failed\"; echo \"CommandResult 1\";;\n"
                + "  esac\n"
                + "done\n");
        cm.setExecutable(true);

        File[] paths = {new File(dir, "a.txt"), new File(dir, "b c.txt")};
        PlasticCommand undo = new PlasticCommand(78, paths, null);
        // This command, set to block and not to cancel on error, is expected to return the result
        // 1, while checkin, left at its defaults, is expected to throw.
        undo.setBlockExecution(true);
        undo.setCancelOnError(false);
        PlasticCommand checkin = new PlasticCommand(2, dir.getPath(), new String[] {"."});
        checkin.setComments("fix");
        String commentsFile = checkin.getCommentsFilePath();

        PlasticEphemeralShell shell = PlasticEphemeralShell.buildExplicit(cm.getPath(), "");
        try {
            Assert.assertEquals(1, shell.execute(undo));
            assertFails("error: checkin failed", () -> shell.execute(checkin));
        } finally {
            shell.close();
        }

        List<String> lines = Files.readAllLines(log.toPath());
        // Drops the exit line written when the shell closes, so only the commands remain.
        lines.remove("exit");
        String tmp = "cd \"" + System.getProperty("java.io.tmpdir") + "\"";
        // Each command is wrapped in a cd to its own folder and a cd back to the temporary folder;
        // undo sends its paths one per line after "undo -", and checkin carries its comments file.
        Assert.assertEquals(Arrays.asList("setup",
                "cd \"" + dir + "\"", "undo -", paths[0].getPath(), paths[1].getPath(), tmp,
                "cd \"" + dir + "\"", "checkin \".\" --commentsfile=\"" + commentsFile + "\"", tmp),
                lines);
        // The comments file is deleted once the checkin has run.
        Assert.assertFalse(new File(commentsFile).exists());

        PlasticShell.endShell(); // a shared shell another test left open would be used
        // Points PlasticShell at the script; connection errors are ignored.
        EnvironmentManager.initialize(new IProviderInfo() {
            public String getCmExePath() { return cm.getPath(); }
            public void onConnectionError(PlasticConnectionException ex) { }
        });
        try {
            assertFails("error: rmworkspace failed",
                    () -> PlasticShell.execute(new PlasticCommand(44, new String[] {"wk:w@host"})));
        } finally {
            PlasticShell.endShell();
        }
    }

    /** A child that fills its error stream before its standard output ends is read to the end. */
    @Test(timeout = 60000)
    public void separateProcessIsReadWhileItWritesErrors() throws Exception
    {
        Assume.assumeFalse(File.separatorChar == '\\');
        ArrayList<String> output = new ArrayList<String>();
        Assert.assertFalse(PlasticShell.simpleExecution(new ArrayList<String>(Arrays.asList("sh", "-c",
                "yes warning | head -n 20000 >&2; echo done")), System.getProperty("java.io.tmpdir"), output));
        // The 20000 warning lines from the error stream plus done from standard output give 20001
        // lines, with done first. The timeout catches a child left blocked on a full error pipe,
        // and the test expects simpleExecution to return false for this run.
        Assert.assertEquals(20001, output.size());
        Assert.assertEquals("done", output.get(0));
    }

    private interface Run
    {
        void run() throws PlasticException;
    }

    /**
     * Passes only when the call throws a PlasticException whose message is exactly the expected
     * error text.
     */
    private static void assertFails(String message, Run run)
    {
        try {
            run.run();
            Assert.fail("a non-zero result must throw");
        } catch (PlasticException ex) {
            Assert.assertEquals(message, ex.getMessage());
        }
    }
}
