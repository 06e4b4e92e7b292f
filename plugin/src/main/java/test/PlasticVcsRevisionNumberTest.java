/*
 * Walks one new file through ciFile, coFile and a second ciFile, checking after each step the
 * revision info read from a fresh PlasticFile: after the first ciFile the spec is br:/main#0 and
 * isCheckedOut is false, after coFile isCheckedOut is true, and after the second ciFile the spec
 * is br:/main#1.
 */
package test;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.vfs.VirtualFile;

import org.junit.Assert;
import org.junit.Test;

public class PlasticVcsRevisionNumberTest extends PlasticTestCase
{
    @Test
    public void testRevisionInfo() throws Exception
    {
        VirtualFile vf = FsHelper.createVirtualFile("a.txt", myWorkingCopyDir);

        //Testing In Control
        addFile(vf.getPath());
        ciFile(vf.getPath());
        // Each round calls setDirty, then builds a new PlasticFile, then reads its revision info,
        // in that order.
        PlasticFile.setDirty(myProject, vf);
        PlasticFile pf =  PlasticFile.create(vf);
        InternalRevisionInfo revInfo = pf.getRevisionInfo();
        Assert.assertNotNull(revInfo);
        Assert.assertTrue("Revision spec doesn´t mach with the right", revInfo.getRevisionSpec().equals("br:/main#0"));
        // The revision number is built from that info plus the path from
        // ActionUtils.getCorrectPath, the same pair in all three rounds.
        PlasticVcsRevisionNumber revNumber = new PlasticVcsRevisionNumber(revInfo,ActionUtils.getCorrectPath(vf));
        Assert.assertNotNull(revNumber);
        Assert.assertFalse("Test fail, the file is in CO instead CI", revNumber.isCheckedOut());
        // invalidateFstat ends each round on the PlasticFile just used, before the next helper
        // call.
        pf.invalidateFstat();

        //Testing Checked Out
        coFile(vf.getPath());
        PlasticFile.setDirty(myProject, vf);
        pf =  PlasticFile.create(vf);
        revInfo = pf.getRevisionInfo();
        Assert.assertNotNull(revInfo);
        revNumber = new PlasticVcsRevisionNumber(revInfo,ActionUtils.getCorrectPath(vf));
        Assert.assertNotNull(revNumber);
        // This middle round is the only one that expects isCheckedOut to be true, and it does not
        // check the spec.
        Assert.assertTrue("Test fail, the file is not in CO", revNumber.isCheckedOut());
        pf.invalidateFstat();

        //Testing CheckedIn after CO
        ciFile(vf.getPath());
        PlasticFile.setDirty(myProject, vf);
        pf =  PlasticFile.create(vf);
        revInfo = pf.getRevisionInfo();
        Assert.assertNotNull(revInfo);
        // The spec suffix moves from #0 to #1 after the coFile and second ciFile pair.
        Assert.assertTrue("Revision spec doesn´t mach with the right", revInfo.getRevisionSpec().equals("br:/main#1"));
        revNumber = new PlasticVcsRevisionNumber(revInfo,ActionUtils.getCorrectPath(vf));
        Assert.assertNotNull(revNumber);
        Assert.assertFalse("Test fail, the file is in CO instead CI", revNumber.isCheckedOut());
        pf.invalidateFstat();

    }

}
