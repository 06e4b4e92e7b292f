/*
 * A history provider that returns the base class's revision list with every entry equal to the
 * file's current revision removed; if the current revision cannot be found, the list is returned
 * unchanged.
 */
package com.evbetro.intellij.application;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.ArrayList;
import java.util.List;

public class PlasticHistoryForSelectionProvider extends PlasticHistoryProvider {
    public PlasticHistoryForSelectionProvider(Project project){
        super(project);
    }

    @Override
    protected List<VcsFileRevision> getRevisions(FilePath filePath) throws VcsException{
        List<VcsFileRevision> revisions = super.getRevisions(filePath);
        return removeCurrentRevisionFromList(revisions, filePath);
    }

    private List<VcsFileRevision> removeCurrentRevisionFromList(List<VcsFileRevision> revisions, FilePath filePath){
        List<VcsFileRevision> result = new ArrayList<>();
        // Entries are matched with equals on revision numbers, so every duplicate of the current
        // one is removed; for example, revisions 5, 4, 3 with current revision 5 leave 4 and 3.
        VcsRevisionNumber currentRevision = getCurrentRevision(filePath.getPath());
        if ( currentRevision == null ){
            return revisions;
        }

        for(VcsFileRevision revision : revisions){
            if( !revision.getRevisionNumber().equals( currentRevision ) ){
                result.add(revision);
            }
        }

        return result;
    }
}
