/*
 * Supplies a file's bytes at a given revision for IntelliJ change views by running
 * GetRevisionContentOperation with the file's virtual file and the revision spec.
 * getContentAsBytes delegates to getBinaryContent, and mFilePath and mRevision come from the
 * PlasticContentRevision base class.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;

import org.jetbrains.annotations.Nullable;

public class PlasticBinaryContentRevision extends PlasticContentRevision implements BinaryContentRevision {
    public PlasticBinaryContentRevision(Project project, FilePath filePath,
                                        PlasticVcsRevisionNumber rev) {
        super(project, filePath, rev);
    }

    /**
     * Package-private variant that passes the isParent flag to the base class instead of a
     * revision number.
     */
    PlasticBinaryContentRevision(Project project, FilePath filePath,
                                 boolean isParent) {
        super(project, filePath, isParent);
    }

    @Nullable
    public byte[] getBinaryContent() throws VcsException {
        // Each call builds and runs a new operation; no content is cached between calls.
        final GetRevisionContentOperation getRev = new GetRevisionContentOperation(
                mFilePath.getVirtualFile(), mRevision.getRevisionSpec());
        getRev.execute();
        return getRev.getContentData();
    }

    @Nullable
    public byte[] getContentAsBytes() throws VcsException {
        return getBinaryContent();
    }
}
