/*
 * Drives the PlasticVcs integration through the IntelliJ VCS APIs and checks the item states that
 * result in a scratch working copy. Each test builds files or directories with helpers inherited
 * from PlasticTestCase or with FsHelper. It then acts on them through IDE commands, the check-in,
 * rollback, diff, update, edit, history and annotation providers, or OperationsHelper. Finally it
 * asserts a status string via verifyStatus, or the file's presence, writability or text on disk.
 * Many tests begin with cleanBase, and several multi-step sequences call refreshChanges between
 * steps; the private helpers at the end wrap editing, rollback and reading in the forms the tests
 * use.
 */
package test;

import com.evbetro.intellij.application.PlasticContentRevision;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.diff.ItemLatestState;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vcs.update.UpdateSession;
import com.intellij.openapi.vcs.update.UpdatedFiles;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PlasticActionsTest extends PlasticTestCase {

    /**
     * One OperationsHelper instance, created with the test object, serves the CiItemOperation,
     * CoItemOperation and AddItemOperation calls of every test in the class.
     */
    OperationsHelper opHelper = new OperationsHelper();

    @Test
    public void testActionAddFile() throws Exception {
        cleanBase();

        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "original content");
        // A file added through the IDE is expected to read "checked out", whereas a directory
        // added the same way (next test) reads "checked in".
        verifyStatus(fileToEdit.getPath(), "checked out");
    }

    @Test
    public void testActionAddDir() throws Exception {
        cleanBase();

        // The ADD confirmation is set before the directory is created, because the add happens
        // inside createDirInCommand itself.
        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        VirtualFile virtualDir = createDirInCommand(myWorkingCopyDir, "a");
        verifyStatus(virtualDir.getPath(), "checked in");
    }

    @Test
    public void testCiEnvironment() throws Exception {
        /**
         * create a new file
         */
        refreshChanges();

        // First phase commits a new file: a Change whose before revision is null and whose after
        // revision is the current on-disk content is the IDE's form of an addition.
        VirtualFile vf = createFileAndAddByIdea("a.txt", "original content");
        PlasticFile pf = PlasticFile.create(vf);

        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(vf.getPath()));
        Change c = new Change(null, cRev);
        List changeList = new LinkedList();
        changeList.add(c);
        // Check-in goes straight through the checkin environment with a hand-built list, so this
        // step does not wait on the change list manager to detect the file.
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        pf.invalidateFstat();
        // The revision number is built again after invalidateFstat, so pf is asked for its
        // revision info once more following the commit.
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        verifyStatus(vf.getPath(), "checked in");

        /**
         * checkout and change content
         */
        openForEdit(vf);
        // Second phase: the file is opened for edit first, since a checked-in file is read-only on
        // disk (as testEditProvider asserts) and the save would otherwise hit a read-only file.
        setFileText(vf, "New Content");
        refreshChanges();
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        PlasticContentRevision rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        // The change pairs the current-content revision from the first phase as before with a
        // PlasticContentRevision built from revision info read after the edit as after.
        c = new Change(cRev, rev);
        changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        verifyStatus(vf.getPath(), "checked in");

        /**
         * checkout and checkin without changes
         */
        openForEdit(vf);
        verifyStatus(vf.getPath(), "checked out");
        refreshChanges();
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        // Third phase: after a checkout with no edits, the same revision object on both sides
        // gives a change with no content difference, and committing it must still return the file
        // to "checked in".
        c = new Change(rev, rev);
        changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        verifyStatus(vf.getPath(), "checked in");
    }


    @Test
    public void testRollbackEnvironment() throws Exception {
        refreshChanges();
        /**
         * create a new file
         */
        VirtualFile vf = createFileAndAddByIdea("a.txt", "original content");
        PlasticFile pf = PlasticFile.create(vf);
        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(vf.getPath()));
        // A change with no before revision is an addition; rolling it back is expected to take the
        // file out of version control, which verifyStatus reads as "private".
        Change c = new Change(null, cRev);

        verifyStatus(vf.getPath(), "checked out");
        rollbackChange(c);
        verifyStatus(vf.getPath(), "private");

        /**
         * checkout, change content and rollback
         */
        vf = createFileAndAddByIdea("b.txt", "One");
        pf = PlasticFile.create(vf);
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        PlasticContentRevision rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        // The same revision on both sides, marked MODIFIED, is committed so that b.txt reaches
        // "checked in" with the text One before it is edited.
        c = new Change(rev, rev, FileStatus.MODIFIED);
        List changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "One");
        // getFileText appends a line separator after every line, so the text One reads back as One
        // plus the separator; startsWith ignores that tail.
        Assert.assertTrue(getFileText(vf).startsWith("One"));
        verifyStatus(vf.getPath(), "checked in");

        openForEdit(vf);
        setFileText(vf, "Two");
        refreshChanges();
        Assert.assertTrue(getFileText(vf).startsWith("Two"));
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        PlasticContentRevision nRev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        // Before is the committed revision and after is built from revision info read after the
        // edit; rolling back this MODIFIED change must bring back the committed text, which the
        // final read checks as One.
        c = new Change(rev, nRev, FileStatus.MODIFIED);
        rollbackChange(c);
        verifyStatus(vf.getPath(), "checked in");
        refreshChanges();
        Assert.assertTrue(getFileText(vf).startsWith("One"));

    }


    @Test
    public void testActionAddWithPrivateParent() throws Exception {
        // FsHelper creates the directory outside any IDE command, so it is never added and starts
        // out "private".
        VirtualFile virtualDir = FsHelper.createVirtualDirectory("a", myWorkingCopyDir);
        verifyStatus(virtualDir.getPath(), "private");

        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);

        // Creating a file inside the private directory through an IDE command with silent ADD is
        // expected to add the parent as well: the file ends "checked out" and the directory
        // "checked in".
        VirtualFile fileToEdit = createFileInCommand(virtualDir, "b.txt", null);
        verifyStatus(fileToEdit.getPath(), "checked out");
        verifyStatus(virtualDir.getPath(), "checked in");
    }

    @Test
    public void testMoveToPrivateTarget() throws Exception {
        VirtualFile virtualDir = FsHelper.createVirtualDirectory("a", myWorkingCopyDir);
        verifyStatus(virtualDir.getPath(), "private");

        VirtualFile fileToMove = createFileAndAddByIdea("a.txt", "original content");
        // The old path is captured before the move because the same VirtualFile object reports its
        // new location afterwards; assertMoved compares the two paths.
        String oldPath = fileToMove.getPath();
        verifyStatus(fileToMove.getPath(), "checked out");

        // Moving an added file into a private directory is expected to bring the directory under
        // control as "checked in" while the file stays "checked out".
        moveFileInCommand(myProject, fileToMove, virtualDir);
        verifyStatus(virtualDir.getPath(), "checked in");
        verifyStatus(fileToMove.getPath(), "checked out");
        assertMoved(oldPath, fileToMove.getPath());
    }


    @Test
    public void testMoveToControlledTarget() throws Exception {
        cleanBase();
        enableSilentOperation(VcsConfiguration.StandardConfirmation.ADD);
        // Here the target is created by an IDE command with silent ADD, so it is already "checked
        // in" before the move, and the move must leave it so.
        VirtualFile virtualDir = createDirInCommand(myWorkingCopyDir, "a");
        verifyStatus(virtualDir.getPath(), "checked in");

        VirtualFile fileToMove = createFileAndAddByIdea("a.txt", "original content");
        String oldPath = fileToMove.getPath();
        verifyStatus(fileToMove.getPath(), "checked out");

        moveFileInCommand(myProject, fileToMove, virtualDir);
        verifyStatus(virtualDir.getPath(), "checked in");
        verifyStatus(fileToMove.getPath(), "checked out");
        assertMoved(oldPath, fileToMove.getPath());
    }

    @Test
    public void testMoveToPrivateHierarchy() throws Exception {
        cleanBase();
        VirtualFile firstLevel = FsHelper.createVirtualDirectory("a", myWorkingCopyDir);
        verifyStatus(firstLevel.getPath(), "private");

        VirtualFile secondLevel = FsHelper.createVirtualDirectory("b", firstLevel);
        verifyStatus(secondLevel.getPath(), "private");

        VirtualFile thirdLevel = FsHelper.createVirtualDirectory("c", secondLevel);
        verifyStatus(thirdLevel.getPath(), "private");

        // The fourth level is another directory named c inside the third, giving the nested path
        // a/b/c/c; every level starts "private".
        VirtualFile fourthLevel = FsHelper.createVirtualDirectory("c", thirdLevel);
        verifyStatus(fourthLevel.getPath(), "private");

        VirtualFile fileToBeMoved = createFileAndAddByIdea("a.txt", "original content");
        String oldPath = fileToBeMoved.getPath();
        verifyStatus(fileToBeMoved.getPath(), "checked out");

        // A single move into the deepest private directory is expected to raise all four ancestors
        // to "checked in" while the moved file stays "checked out".
        moveFileInCommand(myProject, fileToBeMoved, fourthLevel);
        verifyStatus(firstLevel.getPath(), "checked in");
        verifyStatus(secondLevel.getPath(), "checked in");
        verifyStatus(thirdLevel.getPath(), "checked in");
        verifyStatus(fourthLevel.getPath(), "checked in");
        verifyStatus(fileToBeMoved.getPath(), "checked out");
        assertMoved(oldPath, fileToBeMoved.getPath());
    }


    @Test
    public void testRenameOperationAdded() throws Exception {
        VirtualFile fileToRename = createFileAndAddByIdea("a.txt", "original content");
        String oldPath = fileToRename.getPath();
        // This renameFileInCommand overload takes no project, unlike the online rename tests
        // below; the renamed file then goes through CiItemOperation and must read "checked in"
        // under its new name.
        renameFileInCommand(fileToRename, "b.txt");
        opHelper.CiItemOperation(fileToRename);

        verifyStatus(fileToRename.getPath(), "checked in");
        assertMoved(oldPath, fileToRename.getPath());
    }

    @Test
    public void testOnlineRenameControlled() throws Exception {
        cleanBase();
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");
        String oldPath = fileToEdit.getPath();
        // CiItemOperation and refreshChanges before the rename make this the case of a committed
        // item; testOnlineRenameAdded skips this step, and testOnlineRenameCo adds CoItemOperation
        // on top of it.
        opHelper.CiItemOperation(fileToEdit);
        refreshChanges();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();
        assertMoved(oldPath, fileToEdit.getPath());
    }

    @Test
    public void testOnlineRenameAdded() throws Exception {
        cleanBase();
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");
        String oldPath = fileToEdit.getPath();
        refreshChanges();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();
        assertMoved(oldPath, fileToEdit.getPath());
    }

    @Test
    public void testOnlineRenameCo() throws Exception {
        cleanBase();
        VirtualFile fileToEdit = createFileAndAddByIdea("a.txt", "Original content");
        String oldPath = fileToEdit.getPath();
        opHelper.CiItemOperation(fileToEdit);
        refreshChanges();
        // CoItemOperation after the commit puts the file in a checked-out state, so the rename
        // acts on a checked-out item.
        opHelper.CoItemOperation(fileToEdit);
        refreshChanges();

        renameFileInCommand(myProject, fileToEdit, "b.txt");

        refreshChanges();
        assertMoved(oldPath, fileToEdit.getPath());
    }

    @Test
    public void testDeleteOperation() throws Exception {
        cleanBase();
        VirtualFile fileToDelete = createFileAndAddByIdea("a.txt", "original content");
        String oldPath = fileToDelete.getPath();
        opHelper.CiItemOperation(fileToDelete);
        refreshChanges();

        // The REMOVE confirmation is set to silent before deleting, so the removal runs within
        // deleteFileInCommand.
        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);
        deleteFileInCommand(myProject, fileToDelete);
        Assert.assertFalse(new File(oldPath).exists());
        // fileToDelete.getPath() is the same path as oldPath here; a committed item removed from
        // disk is expected to read "not on disk".
        verifyStatus(fileToDelete.getPath(), "not on disk");

        // Re-adding a file with the same name after the delete must succeed and give "checked
        // out".
        VirtualFile vf = createFileAndAddByIdea("a.txt", "original content");
        verifyStatus(vf.getPath(), "checked out");
    }

    @Test
    public void testDeleteAddedOperation() throws Exception {
        cleanBase();
        VirtualFile fileToDelete = createFileAndAddByIdea("b.txt", "original content");
        String oldPath = fileToDelete.getPath();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);
        deleteFileInCommand(myProject, fileToDelete);
        // For an item that was only added, the sole check is that the file is gone from disk; no
        // status is verified.
        Assert.assertFalse(new File(oldPath).exists());
    }

    public void testDeletePrivateOperation() throws Exception {
        // FsHelper makes the file without any IDE add, so this deletes a file that was never
        // placed under control.
        VirtualFile vPrivate = FsHelper.createVirtualFile("a.txt", myWorkingCopyDir);
        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);
        deleteFileInCommand(myProject, vPrivate);
        Assert.assertFalse(new File(vPrivate.getPath()).exists());
    }

    @Test
    public void testDeleteCoOperation() throws Exception {
        VirtualFile fileToDelete = createFileAndAddByIdea("b.txt", "original content");
        String oldPath = fileToDelete.getPath();
        opHelper.CiItemOperation(fileToDelete);
        // CiItemOperation followed by CoItemOperation leaves the file checked out before it is
        // deleted.
        opHelper.CoItemOperation(fileToDelete);
        refreshChanges();

        enableSilentOperation(VcsConfiguration.StandardConfirmation.REMOVE);
        deleteFileInCommand(myProject, fileToDelete);
        Assert.assertFalse(new File(oldPath).exists());
    }

    @Test
    public void testCopyOperation() throws Exception {
        cleanBase();
        VirtualFile fileToCopy = createFileAndAddByIdea("a.txt", "original content");
        verifyStatus(fileToCopy.getPath(), "checked out");

        // The copy lands in the same parent under this name; both the original and the copy are
        // expected to read "checked out".
        String copyName = "a.txt (copy)";
        copyFileInCommand(fileToCopy, copyName);
        verifyStatus(fileToCopy.getPath(), "checked out");

        File fileCopied = new File(fileToCopy.getParent().getPath(), copyName);
        verifyStatus(fileCopied.getPath(), "checked out");
    }

    @Test
    public void testAnnotationProvider() throws Exception {
        refreshChanges();
        // The file is created two directory levels above myWorkingCopyDir and added with
        // AddItemOperation rather than through the IDE.
        VirtualFile vf = FsHelper.createVirtualFile("file.txt", myWorkingCopyDir.getParent().getParent());
        opHelper.AddItemOperation(vf);

        File editFile = new File(vf.getPath());
        // Content is written straight to disk with FileWriter, bypassing the VFS; a write failure
        // is only printed, and the test goes on to CiItemOperation either way.
        try {
            FileWriter fstream = new FileWriter(editFile);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write("import java.io.*;\n" +
                    "\n" +
                    "public class ReadWriteTextFile {\n" +
                    "\n" +
                    "  /**\n" +
                    "  * Fetch the entire contents of a text file, and return it in a String.\n" +
                    "  * This style of implementation does not throw Exceptions to the caller.\n" +
                    "  *\n" +
                    "  * @param aFile is a file which already exists and can be read.\n" +
                    "  */\n" +
                    "  static public String getContents(File aFile) {\n" +
                    "    //...checks on aFile are elided\n" +
                    "    StringBuilder contents = new StringBuilder();\n" +
                    "    \n" +
                    "    try {\n" +
                    "      //use buffering, reading one line at a time\n" +
                    "      //FileReader always assumes default encoding is OK!\n" +
                    "      BufferedReader input =  new BufferedReader(new FileReader(aFile));\n" +
                    "      try {\n" +
                    "        String line = null; //not declared within while loop\n" +
                    "        /*\n" +
                    "        * readLine is a bit quirky :\n" +
                    "        * it returns the content of a line MINUS the newline.\n" +
                    "        * it returns null only for the END of the stream.\n" +
                    "        * it returns an empty String if two newlines appear in a row.\n" +
                    "        */\n" +
                    "        while (( line = input.readLine()) != null){\n" +
                    "          contents.append(line);\n" +
                    "          contents.append(System.getProperty(\"line.separator\"));\n" +
                    "        }\n" +
                    "      }\n" +
                    "      finally {\n" +
                    "        input.close();\n" +
                    "      }\n" +
                    "    }\n" +
                    "    catch (IOException ex){\n" +
                    "      ex.printStackTrace();\n" +
                    "    }\n" +
                    "    \n" +
                    "    return contents.toString();\n" +
                    "  }");
            //Close the output stream
            out.close();
        } catch (Exception e) {//Catch exception if any
            System.err.println("Error: " + e.getMessage());
        }
        opHelper.CiItemOperation(vf);

        // Annotation is requested only after CiItemOperation, so the file has gone through
        // OperationsHelper's commit step before the provider reads it.
        FileAnnotation ann = PlasticVcs.getInstance(myProject).getAnnotationProvider().annotate(vf);
        Assert.assertNotNull(ann);
        String annContent = ann.getAnnotatedContent();
        Assert.assertNotNull(annContent);

        LineAnnotationAspect[] laa = ann.getAspects();
        Assert.assertNotNull(laa);
        // Line index 1 exists because the written text spans many lines; for this and the other
        // calls only non-null results are asserted, not their values.
        VcsRevisionNumber revisionNumber = ann.getLineRevisionNumber(1);
        Assert.assertNotNull(revisionNumber);
        List revisions = ann.getRevisions();
        Assert.assertNotNull(revisions);
    }

    @Test
    public void testDiffProvider() throws Exception {
        cleanBase();
        /**
         * create a new file
         */
        refreshChanges();

        // The first three phases repeat testCiEnvironment: add and commit, edit and commit, then
        // check out and commit with no change.
        VirtualFile vf = createFileAndAddByIdea("a.txt", "original content");
        PlasticFile pf = PlasticFile.create(vf);

        ContentRevision cRev = CurrentContentRevision.create(VcsUtil.getFilePath(vf.getPath()));
        Change c = new Change(null, cRev);
        List changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        pf.invalidateFstat();
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        verifyStatus(vf.getPath(), "checked in");

        /**
         * checkout and change content
         */
        openForEdit(vf);
        setFileText(vf, "New Content");
        refreshChanges();
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        PlasticContentRevision rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        c = new Change(cRev, rev);
        changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        verifyStatus(vf.getPath(), "checked in");

        /**
         * checkout and checkin without changes
         */
        openForEdit(vf);
        verifyStatus(vf.getPath(), "checked out");
        refreshChanges();
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        c = new Change(rev, rev);
        changeList = new LinkedList();
        changeList.add(c);
        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        verifyStatus(vf.getPath(), "checked in");


        // After those commits the diff provider must give both a current revision number and a
        // latest state for the file.
        VcsRevisionNumber vcsRevNumber = PlasticVcs.getInstance(myProject).getDiffProvider().getCurrentRevision(vf);
        Assert.assertNotNull(vcsRevNumber);
        ItemLatestState ils = PlasticVcs.getInstance(myProject).getDiffProvider().getLastRevision(vf);
        Assert.assertNotNull(ils);

        // Second round: CoItemOperation, a direct disk write through FsHelper, then a commit, so
        // that a newer revision exists for the second pair of diff provider queries.
        opHelper.CoItemOperation(vf);
        FsHelper.writeFile(vf.getPath(), "New contents");
        revNumber = new PlasticVcsRevisionNumber(pf.getRevisionInfo(), vf.getPath());
        rev = new PlasticContentRevision(myProject, VcsUtil.getFilePath(vf.getPath()), revNumber);
        c = new Change(cRev, rev);
        changeList = new LinkedList();
        changeList.add(c);

        PlasticVcs.getInstance(myProject).getCheckinEnvironment().commit(changeList, "ci comment");
        refreshChanges();

        VcsRevisionNumber vcsRevNumberAux = PlasticVcs.getInstance(myProject).getDiffProvider().getCurrentRevision(vf);
        Assert.assertNotNull(vcsRevNumberAux);
        ItemLatestState ilsAux = PlasticVcs.getInstance(myProject).getDiffProvider().getLastRevision(vf);
        Assert.assertNotNull(ilsAux);

        Thread.sleep(1000);
        // compareTo(...) < 1 passes for 0 or any negative value, so the first number must be less
        // than or equal to the later one; equal numbers also pass.
        Assert.assertTrue(vcsRevNumber.compareTo(vcsRevNumberAux) < 1);
    }

    @Test
    public void testUpdateEnvironment() throws Exception{
        cleanBase();
        VirtualFile one = createFileAndAddByIdea("file1.txt", "Original content");
        VirtualFile two = createFileAndAddByIdea("file2.txt", "Original content");
        opHelper.CiItemOperation(one);
        opHelper.CiItemOperation(two);
        // The update covers the whole working copy root, passed as a one-element FilePath array.
        FilePath fp = VcsContextFactory.SERVICE.getInstance().createFilePathOn(myWorkingCopyDir);
        FilePath[] lfp = new FilePath[1];
        lfp[0] = fp;
        File fileOneToDelete = new File(one.getPath());
        File fileTwoToDelete = new File(two.getPath());
        // Both committed files are deleted from disk outside the IDE, so the update has something
        // to restore.
        Assert.assertTrue(fileOneToDelete.delete());
        Assert.assertTrue(fileTwoToDelete.delete());
        UpdateEnvironment upEnvironment = PlasticVcs.getInstance(myProject).getUpdateEnvironment();
        // Each call gets a fresh UpdatedFiles collector from UpdatedFiles.create, a null progress
        // indicator and a new Ref.
        UpdateSession upSession =
                upEnvironment.updateDirectories(lfp, UpdatedFiles.create(), null, new Ref<Boolean>());
        upSession.getExceptions();
        File base = new File(myWorkingCopyDir.getPath());
        File[] files = base.listFiles();
        // The restored files are expected to be the only entries in the working copy root, hence
        // exactly 2.
        Assert.assertTrue(files.length == 2);
        upEnvironment.updateDirectories(lfp, UpdatedFiles.create(), null, new Ref<Boolean>());
        // file1 is made writable and given new text while file2 is deleted again; the final update
        // must recreate file2.
        FsHelper.removeReadOnlyAttribute(one);
        FsHelper.writeFile(fileOneToDelete.getPath(), "New Content");
        Assert.assertTrue(fileTwoToDelete.delete());
        upEnvironment.updateDirectories(lfp, UpdatedFiles.create(), null, new Ref<Boolean>());
        Assert.assertTrue(fileTwoToDelete.exists());
    }

    @Test
    public void testEditProvider() throws Exception{
        cleanBase();
        VirtualFile one = createFileAndAddByIdea("file1.txt", "Original content");
        VirtualFile two = createFileAndAddByIdea("file2.txt", "Original content");
        VirtualFile three = createFileAndAddByIdea("file3.txt", "Original content");
        VirtualFile four = createFileAndAddByIdea("file4.txt", "Original content");
        VirtualFile[] virtualList = new VirtualFile[4];
        virtualList[0] = one;
        virtualList[1] = two;
        virtualList[2] = three;
        virtualList[3] = four;
        // CiItemOperation runs on all four files at once, after which every file must be read-only
        // on disk.
        opHelper.CiItemOperation(virtualList);
        for (VirtualFile aVirtualList : virtualList) {
            File auxFile = new File(aVirtualList.getPath());
            Assert.assertFalse(auxFile.canWrite());
        }
        EditFileProvider editProvider = PlasticVcs.getInstance(myProject).getEditFileProvider();
        // A single editFiles call with the whole array must make all four files writable.
        editProvider.editFiles(virtualList);
        for (VirtualFile aVirtualList : virtualList) {
            File auxFile = new File(aVirtualList.getPath());
            Assert.assertTrue(auxFile.canWrite());
        }
    }

    @Test
    public void testHistoryProvider() throws Exception{
        cleanBase();
        VirtualFile one = createFileAndAddByIdea("file1.txt", "Original content");
        VirtualFile two = createFileAndAddByIdea("file2.txt", "Original content");
        VirtualFile[] virtualList = new VirtualFile[2];
        virtualList[0] = one;
        virtualList[1] = two;
        // Three rounds of CiItemOperation, with CoItemOperation and new text between rounds, give
        // each file three commits; the sleeps space the rounds apart in time.
        opHelper.CiItemOperation(virtualList);
        opHelper.CoItemOperation(virtualList);
        Thread.sleep(500);
        setFileText(one, "New Content");
        setFileText(two, "New Content");
        opHelper.CiItemOperation(virtualList);
        opHelper.CoItemOperation(virtualList);
        Thread.sleep(500);
        setFileText(one, "ReNew Content");
        setFileText(two, "ReNew Content");
        opHelper.CiItemOperation(virtualList);
        refreshChanges();
        VcsHistoryProvider hisProvider = PlasticVcs.getInstance(myProject).getVcsHistoryProvider();
        // Only file1's history is examined, although file2 goes through the same steps.
        VcsHistorySession hisSession = hisProvider.createSessionFor(VcsUtil.getFilePath(one.getPath()));
        VcsRevisionNumber revNumber = hisSession.getCurrentRevisionNumber();
        Assert.assertNotNull(revNumber);
        // After the three commits the current revision must print as /main#2 and the list must
        // hold 3 entries; entries 0 and 1 must not be current, which leaves the current one at
        // index 2.
        Assert.assertTrue(revNumber.asString().compareTo("/main#2") == 0);
        List<VcsFileRevision> revList = hisSession.getRevisionList();
        Assert.assertNotNull(revList);
        Assert.assertTrue(revList.size() == 3);
        Assert.assertTrue(hisSession.isCurrentRevision(revNumber));
        revNumber = revList.get(0).getRevisionNumber();
        Assert.assertFalse(hisSession.isCurrentRevision(revNumber));
        revNumber = revList.get(1).getRevisionNumber();
        Assert.assertFalse(hisSession.isCurrentRevision(revNumber));
        hisSession.shouldBeRefreshed();

    }

    /**
     * Passes only when the old path is gone and the new path exists, so a copy left behind at the
     * old path fails it.
     */
    private void assertMoved(String oldPath, String newPath) {
        Assert.assertFalse(new File(oldPath).exists());
        Assert.assertTrue(new File(newPath).exists());
    }

    /**
     * Uses the VCS's own EditFileProvider for a single file, the same path that testEditProvider
     * checks for several files.
     */
    private void openForEdit(VirtualFile fileToEdit) throws VcsException {
        PlasticVcs.getInstance(myProject).getEditFileProvider().editFiles(new VirtualFile[]{fileToEdit});
    }

    private void setFileText(final VirtualFile fileToEdit, final String newContent) {
        // The save runs as an IDE command holding a write action, which VFS changes require; the
        // empty name and null group id give the command no label and no merge group.
        CommandProcessor.getInstance().executeCommand(myProject, new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    public void run() {
                        try {
                            VfsUtil.saveText(fileToEdit, newContent);
                        } catch (IOException e) {
                            // The IOException is wrapped because Runnable.run cannot throw checked
                            // exceptions, so it surfaces from the write action as a
                            // RuntimeException.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }, "", null);
    }

    private Change getSingleChange() {
        Collection<Change> changes = ChangeListManager.getInstance(myProject).getDefaultChangeList().getChanges();
        Assert.assertEquals(1, changes.size());
        return changes.iterator().next();
    }

    private void ensureContentCached(Change c) throws VcsException {
        ContentRevision beforeRevision = c.getBeforeRevision();
        Assert.assertNotNull(beforeRevision);
        beforeRevision.getContent();
    }

    private void rollbackChange(Change c) {
        List<VcsException> exceptions = new ArrayList<VcsException>();
        // The rollback environment reports errors by filling the list rather than throwing; every
        // error is printed, then the test fails with the text of the first one.
        PlasticVcs.getInstance(myProject).getRollbackEnvironment().rollbackChanges(Collections.singletonList(c), exceptions, RollbackProgressListener.EMPTY);
        if (exceptions.size() > 0) {
            for (VcsException ex : exceptions) {
                ex.printStackTrace();
            }
            Assert.assertTrue("Unexpected exception: " + exceptions.get(0).toString(), false);
        }
    }

    private String getFileText(VirtualFile fileToRead) throws IOException {
        StringBuilder contents = new StringBuilder();

        // Reads from disk rather than from the VFS, one line at a time, and rejoins lines with the
        // platform separator, so Two comes back as Two plus the separator.
        try {
            //use buffering, reading one line at a time
            //FileReader always assumes default encoding is OK!
            BufferedReader input = new BufferedReader(new FileReader(new File(fileToRead.getPath())));
            try {
                String line = null; //not declared within while loop
                /*
                   * readLine is a bit quirky :
                   * it returns the content of a line MINUS the newline.
                   * it returns null only for the END of the stream.
                   * it returns an empty String if two newlines appear in a row.
                   */
                while ((line = input.readLine()) != null) {
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                }
            } finally {
                input.close();
            }
        } catch (IOException ex) {
            // A read failure is only printed, and whatever was read so far is returned; a missing
            // file gives an empty string, which then fails the callers' startsWith checks.
            ex.printStackTrace();
        }

        return contents.toString();
    }
}
