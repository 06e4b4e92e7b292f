/*
 * Supplies a binary file's bytes at a Plastic revision for the IDE's change views.
 * getBinaryContent resolves the revision number lazily through the base class, fetches the bytes
 * with GetRevisionContentOperation using a revid:<id>@<repository spec> spec, and returns them
 * unconverted. getContentAsBytes simply delegates to it.
 */
package com.evbetro.intellij.application.changes;

import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;

public class PlasticBinaryContentRevision extends PlasticContentRevision implements BinaryContentRevision {
  public PlasticBinaryContentRevision(Project project, FilePath filePath, FilePath currentFilePath) {
    // Uses the package-private base constructor, so the revision is later resolved from
    // currentFilePath when it is non-null, else from filePath.
    super(project, filePath, currentFilePath);
  }
  
  public byte[] getBinaryContent() throws VcsException {
    // The constructor used here leaves mRevisionNumber null, so it is worked out from the path
    // first; with no revision info there is no content.
    if (createRevisionNumberIfNeeded() == null) return null;

    GetRevisionContentOperation getRev =
    	new GetRevisionContentOperation( mFilePath.getPath(),
                                         String.format( "revid:%s@%s",
                                                        mRevisionNumber.getRevId(),
                                                        mRevisionNumber.getRepositorySpec() ));
    // execute must run before getContentData, which returns the bytes it fetched.
    getRev.execute();
    return getRev.getContentData();
  }

  public byte[] getContentAsBytes() throws VcsException {
    return getBinaryContent();
  }
}
