/*
 * Stands for a file's parent revision as a VCS revision number, always shown as "parent revision".
 * Ordering compares the parent revision ids from each file's revision info, which is read anew on
 * every comparison.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import org.jetbrains.annotations.NotNull;

class PlasticVcsParentRevisionNumber implements VcsRevisionNumber
{
    private PlasticFile mPlasticFile;

    PlasticVcsParentRevisionNumber(PlasticFile plasticFile)
    {
        mPlasticFile = plasticFile;
    }

    @Override
    public String asString()
    {
        return "parent revision";
    }

    @Override
    public int compareTo(@NotNull VcsRevisionNumber o)
    {
        if (o == this)
            return 0;

        InternalRevisionInfo revInfo = mPlasticFile.getRevisionInfo();
        // A missing own revision info sorts first, level with another missing one. A missing info
        // on the other side sorts after this one.
        if (revInfo == null)
            return (o instanceof PlasticVcsParentRevisionNumber
                    && ((PlasticVcsParentRevisionNumber)o).mPlasticFile.getRevisionInfo() == null) ? 0 : -1;

        // Any other kind of revision number sorts after this one.
        if (!(o instanceof PlasticVcsParentRevisionNumber))
            return -1;

        InternalRevisionInfo otherRevInfo =
                ((PlasticVcsParentRevisionNumber)o).mPlasticFile.getRevisionInfo();

        if (otherRevInfo == null)
            return 1;

        long parentRevId = revInfo.getParentRevId();
        long otherParentRevId = otherRevInfo.getParentRevId();

        // For parent ids 5 and 9 the result is negative, so the file with parent 5 sorts first.
        return Long.compare(parentRevId, otherParentRevId);
    }
}
