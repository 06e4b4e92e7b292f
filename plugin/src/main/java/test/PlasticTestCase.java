/*
 * Base fixture for these tests: it starts a local Plastic server process, creates a cm workspace
 * over a temporary client root, and opens an IDEA project there with the PlasticSCM VCS active.
 * setUp has a fixed order: temp fixture, removal of old .fdb files, server start (blocking until
 * the server prints its startup line), workspace creation, project init, directory watch, VCS
 * activation and adding the roots. tearDown undoes this: it kills the server, waits briefly, drops
 * the watch, then tears down the project and temp directory. Every cm helper goes through
 * runPlastic and then runClient. runClient returns the captured output and throws only on timeout,
 * and each helper then asserts on a success phrase in stdout.
 */
package test;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.fixtures.IdeaTestFixtureFactory;
import com.intellij.testFramework.fixtures.TempDirTestFixture;
import com.intellij.testFramework.vcs.AbstractVcsTestCase;
import com.intellij.vcsUtil.VcsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public class PlasticTestCase extends AbstractVcsTestCase {
    /**
     * Kept so that tearDown, or a failing setUp, can destroy the server process.
     */
    private Process myPlasticdProcess;
    protected TempDirTestFixture myTempDirFixture;
    protected File myClientRoot;
    /**
     * Returned by addRootToWatch in setUp and handed back to removeWatchedRoot in tearDown.
     */
    private LocalFileSystem.WatchRequest myWatchRequest;
    /**
     * Milliseconds tearDown sleeps after destroying the server process.
     */
    private final int myPlasticdDelay = 100;
    /**
     * Set by setupClient and passed to cm mkwk as the workspace name.
     */
    protected String myWkName;

    @Before
    public void setUp() throws Exception {
        final IdeaTestFixtureFactory fixtureFactory = IdeaTestFixtureFactory.getFixtureFactory();
        myTempDirFixture = fixtureFactory.createTempDirTestFixture();
        myTempDirFixture.setUp();

        // Both the server executable and the client binary directory are resolved under the IDEA
        // home path.
        String plasticdPath = PathManager.getHomePath() + "/plastic4idea/testData/server/plasticd.exe";
        myClientBinaryPath = new File(PathManager.getHomePath(), "/plastic4idea/testData/client");
        final File plasticdRoot = new File(myTempDirFixture.getTempDirPath(), "plasticdroot");
        // mkdir returns false if the directory already exists, so this asserts that the temp dir
        // is fresh.
        Assert.assertTrue(plasticdRoot.mkdir());
        // Clears .fdb files from the server test-data directory before the server starts.
        cleanTheEnvironment();

        // The server's stdout is read line by line until a line ends with "startup time"; if the
        // stream ends first, the loop exits and setup continues anyway.
        myPlasticdProcess = new ProcessBuilder().command(plasticdPath, "--console", plasticdRoot.toString()).start();
        InputStream is = myPlasticdProcess.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        // Wait until the server reports that it has started
        while ((line = br.readLine()) != null) {
            System.out.println(line);
            if (line.endsWith("startup time")) {
                break;
            }
        }

        // If any step below throws, the server process is destroyed here before the exception
        // propagates.
        try {
            myClientRoot = new File(myTempDirFixture.getTempDirPath(), "clientroot");
            Assert.assertTrue(myClientRoot.mkdir());

            setupClient();

            System.out.println("Starting idea project...");
            initProject(myClientRoot, "PlasticTestCase.setUp");
            // The second argument watches the whole temp directory recursively, so the VFS sees
            // files that cm and the tests change directly on disk.
            myWatchRequest = LocalFileSystem.getInstance().addRootToWatch(new File(myTempDirFixture.getTempDirPath()).getCanonicalPath(), true);
            activateVCS("PlasticSCM");
            // The temp dir and the client root are added with cm first, so that files created
            // under the client root can later be added.
            addFile(myTempDirFixture.getTempDirPath());
            addFile(myClientRoot.getPath());

            PlasticFile.invalidateFstat(myProject);
        } catch (Exception e) {
            myPlasticdProcess.destroy();
            throw e;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Null when setUp failed before the server was started.
        if (myPlasticdProcess != null) {
            myPlasticdProcess.destroy();
            Thread.sleep(myPlasticdDelay);
        }
        LocalFileSystem.getInstance().removeWatchedRoot(myWatchRequest);

        tearDownProject();
        if (myTempDirFixture != null) {
            myTempDirFixture.tearDown();
            myTempDirFixture = null;
        }
    }

    protected void setupClient() throws IOException {
        // indexOf finds where "unitTest" starts, +8 skips its eight letters, and the name is the
        // next 19 characters. If "unitTest" is missing, indexOf is -1 and the name becomes
        // characters 7 to 25 of the path.
        myWkName = myClientRoot.getPath().substring(myClientRoot.getPath().indexOf("unitTest") + 8, myClientRoot.getPath().indexOf("unitTest") + 27);
        String[] commandLine = new String[3];
        commandLine[0] = "mkwk";
        commandLine[1] = myWkName;
        // The workspace root is the part of the client root path before "unitTest".
        commandLine[2] = myClientRoot.getPath().substring(0, myClientRoot.getPath().indexOf("unitTest"));
        // cm.exe is launched by bare name here, not through runClient; reading stops at the
        // success line or end of stream, and nothing is asserted.
        Process makeWorkspace = new ProcessBuilder().command("cm.exe", commandLine[0], commandLine[1], commandLine[2]).start();
        InputStream is = makeWorkspace.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null) {
            System.out.println(line);
            if (line.endsWith("has been correctly created")) {
                break;
            }
        }
    }

    protected ProcessOutput runPlastic(String... commandLine) throws IOException {
        return runClient("cm.exe", null, null, commandLine);
    }

    protected void checkin(String... commandLine) throws IOException {
        // Builds a new array with "ci" first, followed by the caller's arguments in order.
        String[] args = new String[commandLine.length + 1];
        args[0] = "ci";
        System.arraycopy(commandLine, 0, args, 1, commandLine.length);
        verify(runPlastic(args));
    }

    protected void ciFile(String filePath) throws IOException {
        // Success is judged only by "Done" appearing in stdout after verify passes.
        ProcessOutput result = runPlastic("ci", filePath, "--nchk");
        verify(result);
        String stdout = result.getStdout();
        Assert.assertTrue("Unexpected 'plastic ci' result: " + stdout,
                result.getStdout().contains("Done"));
    }

    protected void uncoFile(String filePath) throws IOException {
        // Success requires "unchecked out correctly" in stdout.
        ProcessOutput result = runPlastic("unco", filePath);
        verify(result);
        String stdout = result.getStdout();
        Assert.assertTrue("Unexpected 'plastic ci' result: " + stdout,
                result.getStdout().contains("unchecked out correctly"));
    }

    protected void coFile(String filePath) throws IOException {
        ProcessOutput result = runPlastic("co", filePath);
        verify(result);
        String stdout = result.getStdout();
        Assert.assertTrue("Unexpected 'plastic co' result: " + stdout,
                result.getStdout().contains("was correctly checked out"));
    }

    protected void verifyStatus(String path, String fileStatus) throws IOException {
        ProcessOutput result = runPlastic("gs", path);

        verify(result);
        String stdout = result.getStdout();
        // The expected text is "is <status>." and it must appear after index 0 of stdout; a match
        // at the very start fails.
        Assert.assertTrue("Unexpected 'plastic status' result: " + stdout + "Expected: " + fileStatus,
                stdout.indexOf("is " + fileStatus + ".") > 0);
    }

    protected void addFile(String filePath) throws IOException {
        // Runs cm add with --coparent; success requires "was correctly added" in stdout.
        ProcessOutput result = runPlastic("add", filePath, "--coparent");
        verify(result);
        String stdout = result.getStdout();
        Assert.assertTrue("Unexpected 'plastic add' result: " + stdout,
                stdout.contains("was correctly added"));
    }

    protected void enableSilentOperation(VcsConfiguration.StandardConfirmation op) {
        // Makes IDEA perform the given PlasticSCM operation without asking for confirmation.
        setStandardConfirmation("PlasticSCM", op, VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY);
    }

    protected void disableSilentOperation(VcsConfiguration.StandardConfirmation op) {
        // Makes IDEA skip the given PlasticSCM operation without asking for confirmation.
        setStandardConfirmation("PlasticSCM", op, VcsShowConfirmationOption.Value.DO_NOTHING_SILENTLY);
    }

    private void cleanTheEnvironment() {
        final File dbToDel = new File(PathManager.getHomePath() + "/plastic4idea/testData/server");
        FileFilter filter = new FdbFileFilter();
        // Only files accepted by FdbFileFilter are listed; a file that cannot be deleted is
        // printed and skipped, not treated as an error.
        File[] contents = dbToDel.listFiles(filter);
        for (File content : contents) {
            if (!content.delete()) {
                System.out.println("Unable to delete item: " + content.getPath());
            }
        }
    }

    private void cleanTmpDir() {
        // Targets the directory above "unitTest" in the client root path, the same root passed to
        // cm mkwk.
        final File tmpDirToDel = new File(myClientRoot.getPath().substring(0, myClientRoot.getPath().indexOf("unitTest")));
        final File[] tmpContents = tmpDirToDel.listFiles();

        for (File tmpContent : tmpContents) {
            if (tmpContent.isDirectory()) {
                // Directories are emptied through FsHelper.deleteDir first, then deleted below
                // like plain files.
                FsHelper.deleteDir(tmpContent);
            }
            if (!tmpContent.delete()) {
                System.out.println("Unable to delete item: " + tmpContent.getPath());
            }
        }
    }

    public class FdbFileFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            // Matches the extension case-insensitively, so "DATA.FDB" is accepted too.
            return (f != null) && (f.getName().toLowerCase().endsWith(".fdb"));
        }
    }

    public VirtualFile createFileAndAddByIdea(String fileName, String content) throws IOException {
        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);
        // If the VCS is not enabled yet, the code sleeps once for 500 ms and then continues
        // whatever the state; an interrupt is ignored.
        if (!PlasticVcs.getInstance(myProject).isEnabled()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        return createFileInCommand(fileName, content);
    }

    public VirtualFile createDirAndAddByIdea(String dirName) throws IOException {
        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);
        // Same single 500 ms wait as in createFileAndAddByIdea.
        if (!PlasticVcs.getInstance(myProject).isEnabled()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        return createDirInCommand(myWorkingCopyDir, dirName);
    }

    protected void cleanBase() throws IOException {
        // Checks in the temp dir, the client root and the temp dir's parent, then refreshes status
        // so later lookups see the checked-in state.
        ciFile(myTempDirFixture.getTempDirPath());
        ciFile(myClientRoot.getPath());
        ciFile(VcsUtil.getVirtualFile(myTempDirFixture.getTempDirPath()).getParent().getPath());

        PlasticFile.invalidateFstat(myProject);
        refreshChanges();
    }

    protected void refreshChanges() {
        // Marks the whole project dirty so IDEA recomputes change status after cm has changed
        // files outside the IDE.
        VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
    }

    protected ProcessOutput runClient(String exeName,
                                      @Nullable String stdin,
                                      @Nullable File workingDir,
                                      String[] commandLine) throws IOException {
        List<String> arguments = new ArrayList<>();

        // Prefers the client in the test data binary directory, with ".exe" added on Windows where
        // the name lacks it; otherwise the bare name is resolved by the system.
        File client = new File(myClientBinaryPath,
                SystemInfo.isWindows && !exeName.endsWith(".exe") ? exeName + ".exe" : exeName);
        if (client.exists()) {
            arguments.add(client.toString());
        } else {
            arguments.add(exeName);
        }
        Collections.addAll(arguments, commandLine);

        ProcessBuilder builder = new ProcessBuilder().command(arguments);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        Process clientProcess = builder.start();

        if (stdin != null) {
            OutputStream outputStream = clientProcess.getOutputStream();
            try {
                // The stdin text is encoded with the platform default charset, and the stream is
                // closed afterwards so the client reads end of input.
                byte[] bytes = stdin.getBytes();
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
        }

        CapturingProcessHandler handler = new CapturingProcessHandler(clientProcess, CharsetToolkit.getDefaultSystemCharset(), "");
        // Waits up to 60000 ms; a non-zero exit code does not throw here and is left to the
        // caller's verify.
        ProcessOutput result = handler.runProcess(60000);

        // On timeout, the exit code and any trimmed output are printed before the exception below.
        if (result.isTimeout()) {
            System.out.println("*** result: " + result.getExitCode());
            String out = result.getStdout().trim();
            if (out.length() > 0) {
                System.out.println("*** output:\n" + out);
            }
            String err = result.getStderr().trim();
            if (err.length() > 0) {
                System.out.println("*** error:\n" + err);
            }
        }

        if (result.isTimeout()) {
            throw new RuntimeException("Timeout waiting for VCS client to finish execution");
        }

        return result;
    }
}
