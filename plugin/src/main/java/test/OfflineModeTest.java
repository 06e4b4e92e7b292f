/*
 * Exercises the Plastic VCS plugin's offline mode, where "offline" means the PlasticVcs instance
 * is disabled with setEnabled(false) and "online" means it is enabled again. Each test does a file
 * operation (add, delete, edit, move, rename or rollback) between goOffline and goOnline, then
 * checks the Plastic status string, the IntelliJ change list or the file on disk. The order of
 * calls matters: setup and any check-in happen while online, the operation under test happens
 * while offline, and most final assertions run only after goOnline. The private helpers at the
 * bottom share myProject and opHelper and wrap disabling, file writes, UTF-8 reads, rollback and
 * change list switching.
 */
package test;

import com.evbetro.intellij.application.PlasticCachingContentRevision;
import com.evbetro.intellij.application.PlasticContentRevision;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.changes.LocalChangeList;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class OfflineModeTest extends PlasticTestCase
{
    @Test
    public void testOfflineAdd() throws Exception
    {
        cleanBase();

        goOffline();

        VirtualFile vFileToAddOffline = createFileAndAddByIdea("a.txt", "Original Content");

        // While disabled the new file stays "private"; only after re-enabling does the same path
        // report "checked out", so the add is expected to be applied when the VCS comes back.
        verifyStatus(vFileToAddOffline.getPath(), "private");

        goOnline();

        verifyStatus(vFileToAddOffline.getPath(), "checked out");
    }

    @Test
    public void testOfflineDelete() throws Exception
    {
        cleanBase();

        VirtualFile vFileToDeleteOffline = createFileAndAddByIdea("a.txt", "Original Content");

        verifyStatus(vFileToDeleteOffline.getPath(), "checked out");

        // The file is checked in through opHelper first, so the offline delete acts on a
        // controlled item rather than a pending add.
        opHelper.CiItemOperation(vFileToDeleteOffline);

        verifyStatus(vFileToDeleteOffline.getPath(), "checked in");

        goOffline();

        // Marks the REMOVE confirmation as silent so the delete that follows does not wait for a
        // prompt.
        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);

        deleteFileInCommand(myProject, vFileToDeleteOffline);

        // Right after the offline delete the status still reads "checked in"; the file must be
        // gone from disk and report "not on disk" only once the VCS is enabled again.
        verifyStatus(vFileToDeleteOffline.getPath(), "checked in");

        goOnline();

        File fileDeleted = new File(vFileToDeleteOffline.getPath());

        Assert.assertFalse(fileDeleted.exists());

        verifyStatus(vFileToDeleteOffline.getPath(), "not on disk");
    }

    @Test
    public void testChangesForDeleteDoneOffline() throws Exception
    {
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "original content");

        goOffline();

        refreshChanges();
        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);
        deleteFileInCommand(fileToEdit);

        refreshChanges();
        // getSingleChange asserts that the default change list holds exactly one change after the
        // offline delete.
        getSingleChange();
    }


    @Test
    public void testOfflineEdit() throws Exception
    {
        cleanBase();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "original content");

        //ci the file
        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(fileToEdit.getPath()));
        // A Change with a null before revision describes an addition; committing it puts "original
        // content" under control, and that text is what the before revision must return later.
        Change c = new Change(null, cRev);

        List changeList = new LinkedList();
        changeList.add(c);

        CheckinEnvironment ciEnvironment = PlasticVcs.getInstance(myProject).getCheckinEnvironment();
        ciEnvironment.commit(changeList, "Ci comment");

        goOffline();

        // The file is opened for edit through the edit provider while still disabled, before its
        // content is rewritten.
        openForEdit(fileToEdit);

        editFileInCommand(myProject, fileToEdit, "This is a new content for the file!");
        refreshChanges();

        goOnline();

        //verify the changes
        c = getSingleChange();

        // After going online the change must pair a caching Plastic revision for the old text with
        // the current on-disk revision for the new text, and both must yield their exact contents.
        Assert.assertTrue(c.getBeforeRevision() instanceof PlasticCachingContentRevision);
        Assert.assertTrue(c.getAfterRevision() instanceof CurrentContentRevision);

        //Now that we are online all changes should be computed fine
        Assert.assertEquals("original content", c.getBeforeRevision().getContent());
        Assert.assertEquals("This is a new content for the file!", c.getAfterRevision().getContent());
    }

    @Test
    public void testOfflineMoveToPrivate() throws Exception
    {
        cleanBase();
        VirtualFile fileToMove = createFileAndAddByIdea("a.txt", "original content");

        refreshChanges();

        String oldPath = fileToMove.getPath();
        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(fileToMove.getPath()));
        Change c = new Change(null, cRev);

        List changeList = new LinkedList();
        changeList.add(c);

        CheckinEnvironment ciEnvironment = PlasticVcs.getInstance(myProject).getCheckinEnvironment();
        ciEnvironment.commit(changeList, "Ci comment");

        // The target directory is created through FsHelper without being added, so this move goes
        // into a private directory; the next test uses an added directory instead.
        VirtualFile dirTarget = FsHelper.createVirtualDirectory("A", myWorkingCopyDir);

        refreshChanges();

        goOffline();

        moveFileInCommand(myProject, fileToMove, dirTarget);

        goOnline();

        String newPath = fileToMove.getPath();

        // assertMoved checks only the disk: the old path must be gone and the file's updated path
        // must exist.
        assertMoved(oldPath, newPath);
    }

    @Test
    public void testOfflineMoveToControlled() throws Exception
    {
        cleanBase();
        VirtualFile fileToMove = createFileAndAddByIdea("a.txt", "original content");

        refreshChanges();

        String oldPath = fileToMove.getPath();
        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(fileToMove.getPath()));
        Change c = new Change(null, cRev);

        List changeList = new LinkedList();
        changeList.add(c);

        CheckinEnvironment ciEnvironment = PlasticVcs.getInstance(myProject).getCheckinEnvironment();
        ciEnvironment.commit(changeList, "Ci comment");

        VirtualFile dirTarget = createDirAndAddByIdea("A");

        refreshChanges();

        goOffline();

        moveFileInCommand(myProject, fileToMove, dirTarget);

        goOnline();

        String newPath = fileToMove.getPath();

        assertMoved(oldPath, newPath);
    }

    @Test
    public void testOfflineChangesForAdd() throws Exception
    {
        cleanBase();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        goOffline();

        createFileAndAddByIdea("a.txt", "Original file content");

        refreshChanges();

        Collection<Change> changes = ChangeListManager.getInstance(myProject).getDefaultChangeList().getChanges();

        // The count is fixed at 2 for a single file created while disabled; changing what an
        // offline add records in the default list will break this assertion.
        Assert.assertEquals(2, changes.size());
    }

    @Test
    public void testOfflineRenameControlled() throws Exception
    {
        cleanBase();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        String oldPath = fileToEdit.getPath();

        // Checked in before going offline, so the rename acts on a controlled, checked-in item;
        // the following test renames an item that is only added.
        opHelper.CiItemOperation(fileToEdit);

        refreshChanges();

        goOffline();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();

        goOnline();

        assertMoved(oldPath, fileToEdit.getPath());
    }

    @Test
    public void testOfflineRenameAdded() throws Exception
    {
        cleanBase();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        String oldPath = fileToEdit.getPath();

        refreshChanges();

        goOffline();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();

        goOnline();

        assertMoved(oldPath, fileToEdit.getPath());
    }

    @Test
    public void testOfflineRenameCo() throws Exception
    {
        cleanBase();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        String oldPath = fileToEdit.getPath();

        opHelper.CiItemOperation(fileToEdit);

        refreshChanges();

        // The extra CoItemOperation leaves the item checked out before the offline rename, the
        // third starting state the rename tests cover.
        opHelper.CoItemOperation(fileToEdit);

        refreshChanges();

        goOffline();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();

        goOnline();

        assertMoved(oldPath, fileToEdit.getPath());
    }


    @Test
    public void testAddAndMoveOffline() throws Exception
    {
        cleanBase();

        goOffline();

        VirtualFile vf = createFileAndAddByIdea("a.txt", "Original Content");

        VirtualFile vDir = createDirAndAddByIdea("A");

        refreshChanges();

        // Both the file and its target directory were added while disabled, so the move acts on
        // two pending items.
        moveFileInCommand(myProject, vf, vDir);

        refreshChanges();

        goOnline();

        // Once online, the moved file reads "checked out" and the directory "checked in".
        verifyStatus(vf.getPath(), "checked out");
        verifyStatus(vDir.getPath(), "checked in");

    }

    @Test
    public void testEditAndMoveOffline() throws Exception
    {
        cleanBase();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        VirtualFile vf = createFileAndAddByIdea("a.txt", "Original Content");

        opHelper.CiItemOperation(vf);

        VirtualFile vDir = createDirAndAddByIdea("A");

        refreshChanges();

        goOffline();

        refreshChanges();

        openForEdit(vf);

        editFileInCommand(myProject, vf, "New Content");

        refreshChanges();

        moveFileInCommand(myProject, vf, vDir);

        refreshChanges();

        goOnline();

        // The edit and move done offline must show up in IntelliJ's own status as MODIFIED, not as
        // a plain move.
        Assert.assertEquals(FileStatus.MODIFIED, ChangeListManager.getInstance(myProject).getStatus(vf));

        verifyStatus(vDir.getPath(), "checked in");

    }

    @Test
    public void testAddAndDeleteOffline() throws Exception
    {
        cleanBase();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        goOffline();

        VirtualFile vf = createFileAndAddByIdea("a.txt", "Original Content");

        refreshChanges();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);

        deleteFileInCommand(myProject, vf);

        refreshChanges();

        goOnline();

        verifyStatus(vf.getPath(), "not on disk");

        // Creating a.txt again after the offline add and delete requires that the old name is free
        // to reuse.
        vf = createFileAndAddByIdea("a.txt", "Original Content");
    }

    @Test
    public void testRenameAndRenameOffline() throws Exception
    {

        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        VirtualFile vf = createFileAndAddByIdea("a.txt", "Original Content");

        goOffline();

        refreshChanges();

        renameFileInCommand(myProject, vf, "b.txt");

        refreshChanges();

        // Renaming back to the original name offline must leave the file at a.txt, still "checked
        // out", once online.
        renameFileInCommand(myProject, vf, "a.txt");

        goOnline();

        verifyStatus(vf.getPath(), "checked out");

        Assert.assertTrue(vf.getPath().contains("a.txt"));
    }


    @Test
    public void testOfflineRevertForOnlineEdit() throws Exception
    {
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        opHelper.CiItemOperation(fileToEdit);

        refreshChanges();

        openForEdit(fileToEdit);

        setFileText(fileToEdit, "New content");

        refreshChanges();

        goOffline();

        refreshChanges();

        // Content and writability are checked while disabled to show the edit made online survives
        // going offline.
        Assert.assertEquals("New content", getFileText(fileToEdit));
        Assert.assertTrue(fileToEdit.isWritable());

        PlasticFile pf = PlasticFile.create(fileToEdit);
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), fileToEdit.getPath());
        PlasticContentRevision rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(fileToEdit.getPath()), revNumber);
        // The rollback needs a Change, so one is built by hand: before and after are the same
        // revision made from the file's current Plastic revision info, marked MODIFIED.
        Change c = new Change(rev, rev, FileStatus.MODIFIED);

        verifyStatus(fileToEdit.getPath(), "checked out");

        rollbackChange(c);

        goOnline();

        // Rollback done while disabled must restore the checked-in text and leave the item
        // "checked in" once online.
        Assert.assertEquals("Original content", getFileText(fileToEdit));

        verifyStatus(fileToEdit.getPath(), "checked in");
    }

    @Test
    public void testOfflineRevertForOfflineEdit() throws Exception
    {
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        opHelper.CiItemOperation(fileToEdit);

        refreshChanges();

        goOffline();

        openForEdit(fileToEdit);

        editFileInCommand(myProject, fileToEdit, "New content");

        refreshChanges();

        // refreshChanges runs twice in a row here, while the edit test above it runs it only once
        // before going offline.
        refreshChanges();

        Assert.assertEquals("New content", getFileText(fileToEdit));
        Assert.assertTrue(fileToEdit.isWritable());

        PlasticFile pf = PlasticFile.create(fileToEdit);
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), fileToEdit.getPath());
        PlasticContentRevision rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(fileToEdit.getPath()), revNumber);
        Change c = new Change(rev, rev, FileStatus.MODIFIED);

        verifyStatus(fileToEdit.getPath(), "checked out");

        rollbackChange(c);

        goOnline();

        Assert.assertEquals("Original content", getFileText(fileToEdit));

        verifyStatus(fileToEdit.getPath(), "checked in");

    }

    @Test
    public void testOfflineRevertForOnlineAdd() throws VcsException, IOException
    {
        cleanBase();

        refreshChanges();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        refreshChanges();

        goOffline();

        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(fileToEdit.getPath()));
        Change c = new Change(null, cRev);

        verifyStatus(fileToEdit.getPath(), "checked out");

        // Rolling back an addition while disabled is expected to fail; any exception counts, so
        // fail records that one was thrown and the catch swallows it.
        boolean fail = false;

        try
        {
            rollbackChange(c);

        }
        catch (Exception e)
        {
            fail = true;
        }

        Assert.assertTrue(fail);

        goOnline();

        // The failed rollback leaves the add in place, so the item is still "checked out" once
        // online.
        verifyStatus(fileToEdit.getPath(), "checked out");
    }

    @Test
    public void testOfflineRevertForOfflineAdd() throws Exception
    {
        cleanBase();

        refreshChanges();

        goOffline();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        refreshChanges();

        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(fileToEdit.getPath()));
        Change c = new Change(null, cRev);

        boolean fail = false;

        try
        {
            rollbackChange(c);
        }
        catch (Exception e)
        {
            fail = true;
        }

        Assert.assertTrue(fail);

        goOnline();

        // Here the add itself happened offline, so after the failed rollback the item is still
        // "private" rather than "checked out".
        verifyStatus(fileToEdit.getPath(), "private");
    }

    @Test
    public void testOfflineRevertForOfflineRename() throws Exception
    {
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");

        opHelper.CiItemOperation(fileToEdit);

        refreshChanges();

        goOffline();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();

        Assert.assertTrue(fileToEdit.getPath().contains("b.txt"));

        verifyStatus(fileToEdit.getPath(), "checked out");

        // Unlike the edit rollbacks, this uses the change the ChangeListManager computed for the
        // renamed file, which must exist before rollback.
        Change c = ChangeListManager.getInstance(myProject).getChange(fileToEdit);

        Assert.assertNotNull(c);

        rollbackChange(c);

        goOnline();

        // The rollback must move the file back to a.txt and leave it "checked in".
        Assert.assertTrue(fileToEdit.getPath().contains("a.txt"));

        verifyStatus(fileToEdit.getPath(), "checked in");
    }

    /**
     * Reads the default change list, asserts it holds exactly one change and returns it; the
     * assertion fails the test on zero or several changes.
     */
    private Change getSingleChange()
    {
        Collection<Change> changes = ChangeListManager.getInstance(myProject).getDefaultChangeList().getChanges();

        Assert.assertEquals(1, changes.size());

        return changes.iterator().next();
    }

    private void goOffline()
    {
        // Disabling the VCS instance is how every test simulates offline mode; goOnline undoes it.
        PlasticVcs.getInstance(myProject).setEnabled(false);
    }

    private void goOnline()
    {
        PlasticVcs.getInstance(myProject).setEnabled(true);
    }

    /**
     * Writes newContent into the file inside a command and a write action, as IntelliJ requires
     * for VFS changes; an IOException is wrapped in a RuntimeException because Runnable.run cannot
     * throw checked exceptions.
     */
    private void setFileText(VirtualFile fileToEdit, final String newContent)
    {
        // A final copy of the parameter lets the anonymous Runnable capture it.
        final VirtualFile fileToEditFinal = fileToEdit;

        CommandProcessor.getInstance().executeCommand(myProject, new Runnable()
        {
            public void run()
            {
                ApplicationManager.getApplication().runWriteAction(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            VfsUtil.saveText(fileToEditFinal, newContent);
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }, "", null);
    }

    private String getFileText(VirtualFile fileToEdit) throws IOException
    {
        // Reads the file's bytes from the VFS and decodes them as UTF-8, so tests can compare
        // contents as strings.
        return CharsetToolkit.UTF8_CHARSET.decode(ByteBuffer.wrap(fileToEdit.contentsToByteArray())).toString();
    }


    /**
     * Asks the before revision for its content, so a caching revision has fetched it before later
     * steps; the assert is checked only when Java assertions are enabled.
     */
    private void ensureContentCached(Change c) throws VcsException
    {
        ContentRevision beforeRevision = c.getBeforeRevision();

        assert beforeRevision != null;

        beforeRevision.getContent();

    }

    /**
     * Hands the single change to the VCS rollback environment, which collects errors in a list
     * instead of throwing; if any were collected, the first is rethrown so callers see the real
     * VcsException.
     */
    private void rollbackChange(Change c) throws Exception
    {
        List<VcsException> exceptions = new ArrayList<VcsException>();
        PlasticVcs.getInstance(myProject)
                .getRollbackEnvironment()
                .rollbackChanges(Collections.singletonList(c), exceptions, RollbackProgressListener.EMPTY);

        if (exceptions.size() > 0)
        {
            for (VcsException ex : exceptions)
                throw ex;

            Assert.assertTrue("Unexpected exception: " + exceptions.get(0).toString(), false);
        }
    }

    /**
     * Adds a new change list and makes it the default, returning the previous default so the
     * overload below can restore it; the old default is read before setDefaultChangeList, or the
     * new list would be returned instead.
     */
    private LocalChangeList switchToChangeList(String name)
    {
        ChangeListManager clManager = ChangeListManager.getInstance(myProject);

        LocalChangeList list = clManager.addChangeList(name, "");

        LocalChangeList oldDefaultList = clManager.getDefaultChangeList();

        clManager.setDefaultChangeList(list);

        return oldDefaultList;
    }

    private void switchToChangeList(LocalChangeList oldDefaultList)
    {
        // Restores the default list returned by the other overload.
        ChangeListManager.getInstance(myProject).setDefaultChangeList(oldDefaultList);
    }


    private void assertMoved(String oldPath, String newPath)
    {
        Assert.assertFalse(new File(oldPath).exists());
        Assert.assertTrue(new File(newPath).exists());
    }

    private void openForEdit(VirtualFile fileToEdit) throws VcsException
    {
        // Routes the file through the VCS edit provider, the same path the IDE takes before an
        // edit.
        PlasticVcs.getInstance(myProject).getEditFileProvider().editFiles(new VirtualFile[]{fileToEdit});
    }

    /**
     * Gives the tests the Ci and Co item operations; JUnit 4 creates a new test instance, and so a
     * new helper, for each test method.
     */
    OperationsHelper opHelper = new OperationsHelper();
}
