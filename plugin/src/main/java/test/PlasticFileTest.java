/*
 * Checks that PlasticFile reports, through FStat, the status that a sequence of cm command-line
 * steps leaves each item in. Each case creates a file under the client root and drives it through
 * add, checkin, checkout, edit or delete with the inherited helpers. It then builds a PlasticFile
 * from a File, VirtualFile or FilePath and asks getFstat(myProject) again after every step. The
 * server, workspace and project come from PlasticTestCase.setUp, so these tests depend on that
 * setup having run first.
 */
package test;

import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.Assert;
import org.junit.Test;

public class PlasticFileTest extends PlasticTestCase {

    @Test
    public void testItemStatus() throws Exception {
        // Called before any status lookup in this test, in addition to the call at the end of
        // setUp.
        PlasticFile.invalidateFstat(myProject);

        // Added item, then checked in
        final File actor1 = new File(myClientRoot, "a.txt");
        // createNewFile returns false when the file already exists, so this assertion also proves
        // each name is new in the client root.
        Assert.assertTrue(actor1.createNewFile());
        String filePath1 = actor1.getPath();
        // The file must exist on disk before it is added; right after the add the expected status
        // is STATUS_ADDED.
        addFile(filePath1);

        PlasticFile item = PlasticFile.create(actor1);

        Assert.assertNotNull("Unable to create PlasticFile", item);
        // Exact string comparison: the path PlasticFile keeps must match File.getPath character
        // for character, with no canonical form applied.
        Assert.assertTrue(item.getLocalPath().equals(actor1.getPath()));

        FStat status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);
        Assert.assertTrue(status.isControlled());

        // The same PlasticFile is queried again after each cm step, so every assertion checks the
        // state left by the command just run.
        ciFile(filePath1);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN);
        Assert.assertTrue(status.isCheckedIn());

        // Non existent checkedin
        if (actor1.delete()) {
            status = item.getFstat(myProject);
            Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN_NOT_ON_DISK);
        }

        // Item checked in, then checked out
        final File actor2 = new File(myClientRoot, "c.txt");
        Assert.assertTrue(actor2.createNewFile());
        String filePath2 = actor2.getPath();
        addFile(filePath2);

        item = PlasticFile.create(actor2);

        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor2.getPath()));

        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);

        ciFile(filePath2);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN);

        // coFile runs cm co and requires its success message before the status is read.
        coFile(filePath2);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKOUT);
        Assert.assertTrue(status.isCheckedOut());

        // Non existent checkedout
        if (actor2.delete()) {
            status = item.getFstat(myProject);
            Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKOUT_NOT_ON_DISK);
        }

        // Checked-in item changed on disk
        final File actor3 = new File(myClientRoot, "d.txt");
        Assert.assertTrue(actor3.createNewFile());
        String filePath3 = actor3.getPath();
        addFile(filePath3);

        item = PlasticFile.create(actor3);

        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor3.getPath()));

        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);

        ciFile(filePath3);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN);

        FileWriter fichero = null;

        // Write permission is granted when it is missing, because the FileWriter below must open
        // the file for writing.
        File myFile = new File(filePath3);
        if (!myFile.canWrite()) {
            Assert.assertTrue(myFile.setWritable(true));
        }

        try {
            // The file is modified directly on disk without a cm checkout, which is what
            // STATUS_CHANGED is expected to reflect.
            fichero = new FileWriter(filePath3);
            PrintWriter pw = new PrintWriter(fichero);
            pw.println("Changed");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fichero) {
                // The PrintWriter writes straight into this FileWriter, whose encoder buffers text
                // until close, so closing it puts the line on disk before the status is read.
                fichero.close();
            }
        }

        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHANGED);
        Assert.assertTrue(status.isChanged());

        // Added item deleted from disk
        final File actor4 = new File(myClientRoot, "f.txt");
        Assert.assertTrue(actor4.createNewFile());
        String filePath4 = actor4.getPath();
        addFile(filePath4);

        File fileToDelete = new File(filePath4);
        // The file is removed after cm add but before the PlasticFile is created, so create and
        // getFstat work on a path that no longer exists.
        Assert.assertTrue(fileToDelete.delete());

        item = PlasticFile.create(actor4);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED_NOT_ON_DISK);

        // Item created above the client root
        final File actor5 =
                new File(myClientRoot.getParentFile().getParentFile().getParentFile(), "g.txt");
        actor5.createNewFile();

        item = PlasticFile.create(actor5);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_NOT_IN_WK);

        // Item private with IntellijVF
        VirtualFile actor6 = ApplicationManager.getApplication().runWriteAction(new Computable<VirtualFile>() {
                    @Override
                    public VirtualFile compute() {
                        try {
                            return myWorkingCopyDir.createChildData(this, "i.txt");
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe);
                        }
                    }
                }
        );
        // This overload takes the single VirtualFile; the file is never added with cm, so the
        // expected status is STATUS_PRIVATE.
        PlasticFile.invalidateFstat(actor6);
        item = PlasticFile.create(actor6);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_PRIVATE);
        Assert.assertTrue(status.isPrivate());

        // Non existent checkedin
        final File actor7 = new File(myClientRoot, "h.txt");
        Assert.assertTrue(actor7.createNewFile());
        String filePath7 = actor7.getPath();
        addFile(filePath7);

        item = PlasticFile.create(actor7);

        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor7.getPath()));

        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);

        ciFile(filePath7);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN);

        // Unlike the a.txt case, the delete is asserted, so the STATUS_CHECKIN_NOT_ON_DISK check
        // always runs.
        Assert.assertTrue(actor7.delete());
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN_NOT_ON_DISK);

        // Non existent checkedout
        final File actor8 = new File(myClientRoot, "j.txt");
        Assert.assertTrue(actor8.createNewFile());
        String filePath8 = actor8.getPath();
        addFile(filePath8);

        item = PlasticFile.create(actor8);

        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor8.getPath()));

        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);

        ciFile(filePath8);
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKIN);

        // No status is read between checkout and delete here, so only the final not-on-disk
        // checked-out state is asserted.
        coFile(filePath8);

        Assert.assertTrue(actor8.delete());
        status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_CHECKOUT_NOT_ON_DISK);
    }

    @Test
    public void testCreatePlasticFileByFile() throws Exception {
        final File actor1 = new File(myClientRoot, "a.txt");
        Assert.assertTrue(actor1.createNewFile());
        String filePath1 = actor1.getPath();
        addFile(filePath1);

        // Same add-then-create path as the first case of testItemStatus, run on its own.
        PlasticFile item = PlasticFile.create(actor1);
        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor1.getPath()));
        FStat status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);
        Assert.assertTrue("Paths doesn't mach", item.getLocalPath().equals(actor1.getPath()));
    }

    @Test
    public void testCreatePlasticFileByVirtualFile() throws Exception {
        // The file is created through the VFS in myWorkingCopyDir, so create receives a
        // VirtualFile rather than a java.io.File.
        VirtualFile actor1 = ApplicationManager.getApplication().runWriteAction(new Computable<VirtualFile>() {
                    @Override
                    public VirtualFile compute() {
                        try {
                            return myWorkingCopyDir.createChildData(this, "a.txt");
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe);
                        }
                    }
                }
        );

        String filePath1 = actor1.getPath();
        addFile(filePath1);
        // After cm add, cm gs must report the new file as checked out, not as added, before the
        // PlasticFile status is checked.
        verifyStatus(actor1.getPath(), "checked out");

        PlasticFile item = PlasticFile.create(actor1);
        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertTrue(item.getLocalPath().equals(actor1.getPath()));
        FStat status = item.getFstat(myProject);
        Assert.assertTrue(status.getStatus() == FStat.STATUS_ADDED);
        Assert.assertTrue("Paths doesn't mach", item.getLocalPath().equals(actor1.getPath()));
    }

    @Test
    public void testCreatePlasticFileByFilePath() throws Exception {
        final File actor1 = new File(myClientRoot, "a.txt");
        // The FilePath is built with isDirectory false for a file that is never created or added;
        // the test only checks that create returns an item and that it reports the same flag.
        FilePath filePathActor1 = VcsContextFactory.SERVICE.getInstance().createFilePathOn(actor1, false);
        PlasticFile item = PlasticFile.create(filePathActor1);
        Assert.assertNotNull("Unable to create PlasticFile", item);
        Assert.assertFalse(item.isDirectory());
    }

}
