package com.evbetro.intellij.application.changes;

import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;

public class PlasticBinaryContentRevision
        extends PlasticContentRevision
        implements BinaryContentRevision {

    public PlasticBinaryContentRevision(
            Project project, FilePath filePath, boolean isParent) {
        super(project, filePath, isParent);
    }

    @Override
    public byte[] getBinaryContent() throws VcsException {
        // The revision number is worked out from the path first. With no revision info there is
        // nothing to fetch, and the content is null.
        if (createRevisionNumberIfNeeded() == null) {
            return null;
        }
        // The spec is "revid:" plus the revision id, "@", then the repository spec. For example,
        // id 42 gives "revid:42@" followed by the repository spec.
        GetRevisionContentOperation getRev = new GetRevisionContentOperation(mFilePath.getVirtualFile(), "revid:" + mRevisionNumber.getRevId() + "@" + mRevisionNumber.getRepositorySpec());
        getRev.execute();
        return getRev.getContentData();
    }

    @Override
    public byte[] getContentAsBytes() throws VcsException {
        // Byte content always goes through a fresh fetch. Nothing is cached for binary files.
        return getBinaryContent();
    }
}
