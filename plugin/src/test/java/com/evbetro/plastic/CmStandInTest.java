package com.evbetro.plastic;

import com.evbetro.plastic.commands.AddCommand;
import com.evbetro.plastic.commands.AnnotateCommand;
import com.evbetro.plastic.commands.CheckinCommand;
import com.evbetro.plastic.commands.CreateBranchCommand;
import com.evbetro.plastic.commands.CreateLabelCommand;
import com.evbetro.plastic.commands.CreateRepositoryCommand;
import com.evbetro.plastic.commands.CreateWorkspaceCommand;
import com.evbetro.plastic.commands.FindMergeCommand;
import com.evbetro.plastic.commands.GetChangesCommand;
import com.evbetro.plastic.commands.GetConfigCommand;
import com.evbetro.plastic.commands.GetFileCommand;
import com.evbetro.plastic.commands.GetInternalRevisionInfoCommand;
import com.evbetro.plastic.commands.GetParentInternalRevisionInfoCommand;
import com.evbetro.plastic.commands.GetWorkspaceFromPathCommand;
import com.evbetro.plastic.commands.GetWorkspaceSelectorCommand;
import com.evbetro.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.evbetro.plastic.commands.MergeAllCommand;
import com.evbetro.plastic.commands.MoveCommand;
import com.evbetro.plastic.commands.RemoveCommand;
import com.evbetro.plastic.commands.SwitchToBranchCommand;
import com.evbetro.plastic.commands.UpdateCommand;
import com.evbetro.plastic.commontypes.AnnotatedLine;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.commontypes.InternalStatus;
import com.evbetro.plastic.commontypes.RepositoryInfo;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.commontypes.change.ChangeInfo;
import com.evbetro.plastic.commontypes.change.MovedChangeInfo;
import com.evbetro.plastic.commontypes.merge.MergeResult;
import com.evbetro.plastic.core.EnvironmentManager;
import com.evbetro.plastic.core.INotifier;
import com.evbetro.plastic.core.IProviderInfo;
import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticConnectionException;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.GetStatusWithRevInfoParser;
import com.evbetro.plastic.query.QueryCommands;

import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The plug-in's commands against the cm stand-in found on the PATH, with its data in a temp folder.
 */
public class CmStandInTest
{
    private File mDir;
    private File mWk;
    private WorkspaceInfo mWkInfo;

    @Before
    public void setUp() throws Exception
    {
        Assume.assumeFalse(File.separatorChar == '\\');
        mDir = Files.createTempDirectory("cmstandin").toFile().getCanonicalFile();
        File cm = new File(mDir, "bin/cm");
        cm.getParentFile().mkdirs();
        Files.writeString(cm.toPath(),
                "#!/bin/sh\nCM_STUB_HOME='" + new File(mDir, "home") + "' exec cm \"$@\"\n");
        cm.setExecutable(true);
        EnvironmentManager.initialize(new IProviderInfo() {
            public String getCmExePath() { return cm.getPath(); }
            public void onConnectionError(PlasticConnectionException ex) { }
        });
        PlasticShell.endShell();

        new CreateRepositoryCommand("rep", "localhost:8087").Execute();
        mWk = new File(mDir, "wk");
        new CreateWorkspaceCommand("wk", mWk.getPath(), "rep").Execute();
        mWkInfo = new GetWorkspaceFromPathCommand(mWk.getPath()).execute();
    }

    @After
    public void tearDown() throws Exception
    {
        PlasticShell.endShell();
        if (mDir == null)
            return;
        try (Stream<Path> files = Files.walk(mDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void workspacesAndRepositories() throws Exception
    {
        PlasticShell.testConnection(EnvironmentManager.getCmExePath());
        Assert.assertEquals("wk", mWkInfo.getName());
        Assert.assertEquals(mWk.getPath(), mWkInfo.getClientPath());
        Assert.assertTrue(new File(mWk, ".plastic/plastic.workspace").isFile());
        Assert.assertNull(new GetWorkspaceFromPathCommand(mDir.getPath()).execute());
        Assert.assertEquals(1, QueryCommands.GetLocalWorkspaces().length);

        RepositoryInfo[] repositories = QueryCommands.GetRepositories();
        Assert.assertEquals("rep", repositories[0].getName());
        Assert.assertEquals("/main", QueryCommands.GetBranches(repositories[0])[0].getName());
        Assert.assertEquals(1, new GetWorkspaceWorkingInfoCommand(mWkInfo).execute().getWorkingMode());
        Assert.assertTrue(new GetWorkspaceSelectorCommand(mWkInfo).execute().contains("\"/main\""));

        GetConfigCommand config = new GetConfigCommand("location");
        config.execute();
        Assert.assertTrue(new File(config.getParameterValue()).isFile());
    }

    @Test
    public void checkinStatusHistoryAndAnnotate() throws Exception
    {
        File a = write("a.txt", "one\ntwo\n");
        new AddCommand(a.getPath()).execute();
        Assert.assertEquals(1, changes().get(0).getTypes() & 1);
        Assert.assertEquals("cs:1@rep@localhost:8087", new CheckinCommand(mWk, "first").execute());
        Assert.assertEquals(1, status(a));

        write("a.txt", "one\nTWO\n");
        Assert.assertEquals(16, status(a));
        new CheckinCommand(mWk, "second").execute();

        GetInternalRevisionInfoCommand revision = new GetInternalRevisionInfoCommand(a.getPath());
        revision.execute();
        InternalRevisionInfo info = revision.getInternalRevInfo();
        Assert.assertEquals("br:/main#2", info.getRevisionSpec());
        GetParentInternalRevisionInfoCommand parent = new GetParentInternalRevisionInfoCommand(
                a.getPath(), info.getParentRevId(), info.getRepositorySpec());
        parent.execute();
        Assert.assertEquals("br:/main#1", parent.getInternalRevInfo().getRevisionSpec());

        RevisionInfo[] history = QueryCommands.GetHistory(a.getPath());
        Assert.assertEquals(2, history.length);
        Assert.assertEquals("first", history[0].getComments());
        Assert.assertEquals(System.getProperty("user.name"), history[1].getOwner());

        AnnotateCommand annotate = new AnnotateCommand(mWkInfo, a.getPath());
        annotate.execute();
        ArrayList lines = annotate.getAnnotatedLines();
        Assert.assertEquals("one", ((AnnotatedLine) lines.get(0)).getLine());
        Assert.assertEquals("br:/main#1", ((AnnotatedLine) lines.get(0)).getRevisionInfo().getRevisionSpec());
        Assert.assertEquals("br:/main#2", ((AnnotatedLine) lines.get(1)).getRevisionInfo().getRevisionSpec());

        File out = new File(mDir, "first.txt");
        new GetFileCommand("revid:" + info.getParentRevId() + "@" + info.getRepositorySpec(), out.getPath()).execute();
        Assert.assertEquals("one\ntwo\n", Files.readString(out.toPath()));
    }

    @Test
    public void pendingChanges() throws Exception
    {
        File a = write("a.txt", "a\n");
        File b = write("b.txt", "b\n");
        new AddCommand(a.getPath()).execute();
        new AddCommand(b.getPath()).execute();
        new CheckinCommand(mWk, "two files").execute();

        PlasticShell.execute(block(3, a));
        Assert.assertEquals(2, status(a));
        PlasticShell.execute(block(4, a));
        Assert.assertEquals(1, status(a));

        write("b.txt", "changed\n");
        PlasticShell.execute(block(78, b));
        Assert.assertEquals("b\n", Files.readString(b.toPath()));

        File moved = new File(mWk, "sub/a2.txt");
        PlasticShell.execute(new MoveCommand(a.getPath(), moved.getPath()).getCommand());
        PlasticShell.execute(new RemoveCommand(b.getPath(), false).getCommand());
        Assert.assertFalse(b.exists());
        Assert.assertTrue(moved.isFile());
        boolean sawMove = false;
        for (ChangeInfo change : changes()) {
            if (change instanceof MovedChangeInfo)
                sawMove = ((MovedChangeInfo) change).getSrcPath().equals(a.getPath())
                        && change.getPath().equals(moved.getPath());
        }
        Assert.assertTrue(sawMove);
        Assert.assertEquals(64, status(b));

        new CheckinCommand(mWk, "move and remove").execute();
        Assert.assertEquals(1, status(moved));
        Assert.assertEquals(4, status(new File(mDir, "elsewhere.txt")));
    }

    @Test
    public void branchesSwitchUpdateAndMerge() throws Exception
    {
        File a = write("a.txt", "1\n2\n3\n");
        new AddCommand(a.getPath()).execute();
        new CheckinCommand(mWk, "base").execute();
        new CreateBranchCommand("/main", "task", "work", mWk.getPath()).Execute();
        new CreateLabelCommand("BL1", "baseline", "1", mWk.getPath()).Execute();

        RepositoryInfo rep = QueryCommands.GetRepositories()[0];
        BranchInfo task = QueryCommands.GetBranches(rep)[1];
        Assert.assertEquals("/main/task", task.getName());
        Assert.assertEquals("BL1", QueryCommands.GetLabels(rep)[0].getName());

        File wk2 = new File(mDir, "wk2");
        new CreateWorkspaceCommand("wk2", wk2.getPath(), "rep").Execute();
        WorkspaceInfo wk2Info = new GetWorkspaceFromPathCommand(wk2.getPath()).execute();
        new SwitchToBranchCommand(wk2Info, new BranchInfo[] {task}, null).execute();
        Files.writeString(new File(wk2, "a.txt").toPath(), "1\n2\n3 task\n");
        new CheckinCommand(wk2, "on task").execute();

        write("a.txt", "1 main\n2\n3\n");
        new CheckinCommand(mWk, "on main").execute();

        MergeResult merge = FindMergeCommand.FindMerges(mWkInfo, task.getObjectSpec());
        Assert.assertEquals(1, merge.getFileConflicts().size());
        List<File> merged = new ArrayList<File>();
        new MergeAllCommand(mWkInfo, task.getObjectSpec(), null, null, new String[0], collect(merged)).execute();
        Assert.assertEquals(a, merged.get(0));
        Assert.assertEquals("1 main\n2\n3 task\n", Files.readString(a.toPath()));
        new CheckinCommand(mWk, "merged").execute();

        new SwitchToBranchCommand(wk2Info, new BranchInfo[] {QueryCommands.GetBranches(rep)[0]}, null).execute();
        Assert.assertEquals("1 main\n2\n3 task\n", Files.readString(new File(wk2, "a.txt").toPath()));
        UpdateCommand update = new UpdateCommand(new File[] {wk2}, collect(new ArrayList<File>()));
        update.execute();
        Assert.assertEquals(0, update.getUpdateResult().getNotUpdatedItems().length);
    }

    private File write(String name, String text) throws Exception
    {
        File f = new File(mWk, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private List<ChangeInfo> changes() throws PlasticException
    {
        return GetChangesCommand.getChanges(mWk.getPath(), 1023);
    }

    private int status(File f) throws PlasticException
    {
        PlasticCommand cmd = new PlasticCommand(40, mWk.getPath(), new String[] {mWk.getPath(), "-R"});
        PlasticShell.execute(cmd);
        Map statuses = ((GetStatusWithRevInfoParser) cmd.getParser()).getItemsStatuses();
        if (statuses.containsKey(f))
            return ((InternalStatus) statuses.get(f)).getStatus();
        cmd = new PlasticCommand(40, f.getPath(), new File[] {f}, null);
        PlasticShell.execute(cmd);
        return ((GetStatusWithRevInfoParser) cmd.getParser()).getInternalStatus().getStatus();
    }

    private static PlasticCommand block(int id, File... paths)
    {
        PlasticCommand cmd = new PlasticCommand(id, paths, null);
        cmd.setBlockExecution(true);
        return cmd;
    }

    private static INotifier collect(final List<File> done)
    {
        return new INotifier() {
            public void StartWork(File path) { }
            public void Success(File path, int returnValue) { done.add(path); }
            public void Error(File path, PlasticException ex) { throw new AssertionError(path + ": " + ex.getMessage()); }
        };
    }
}
