/*
 * Supplies a file's text and revision number to the IDE's change views, either by fetching a
 * stored revision from the repository or by reading the file on disk. The revision number is built
 * lazily from the file's PlasticFile revision info and kept in mRevisionNumber, which getContent
 * and getRevisionNumber share. Fetched repository content is kept in mContent, so later getContent
 * calls skip the operation. createParentRevision uses the parent-flag constructor, whose revision
 * number stays null so that getRevisionNumber answers with a parent revision number, and picks the
 * binary subclass for binary file types.
 */
package com.evbetro.intellij.application.changes;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.application.PlasticVcsParentRevisionNumber;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticContentRevision
        implements ContentRevision {
  @NotNull private final Project mProject;
  @NotNull protected final FilePath mFilePath;
  @Nullable protected PlasticVcsRevisionNumber mRevisionNumber;
  /**
   * Only content fetched from the repository is stored here; content read from disk is read again
   * on each call.
   */
  @Nullable private String mContent;
  /**
   * Stays false for instances made through the public constructor.
   */
  private boolean mIsParentRevision;

  public PlasticContentRevision(@NotNull Project project,
                                @NotNull FilePath filePath,
                                @Nullable PlasticVcsRevisionNumber revisionNumber) {
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mRevisionNumber = revisionNumber;
  }

  /**
   * Leaves mRevisionNumber null, which getRevisionNumber relies on to return a parent revision
   * number.
   */
  PlasticContentRevision(@NotNull Project project,
                                @NotNull FilePath filePath,
                                boolean isParent) {
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mIsParentRevision = isParent;
  }

  @Nullable
  public String getContent() throws VcsException {
    if (mContent != null) {
      return mContent;
    }
    // Directories have no content, so no revision lookup or fetch happens for them.
    if (mFilePath.isDirectory()) {
      return null;
    }

    // With the VCS disabled the result is null, not the local file content.
    if (!PlasticVcs.getInstance(mProject).isEnabled()) {
      return null;
    }
    PlasticVcsRevisionNumber revision = createRevisionNumberIfNeeded();

    // A missing revision, or one that is checked out, falls back to the current content on disk.
    if(revision != null && !revision.isCheckedOut()) {
      // The spec has the form "revid:<revId>@<repository spec>", so a revision id of 42 gives
      // "revid:42@" followed by the revision's repository spec.
      GetRevisionContentOperation getRev = new GetRevisionContentOperation(mFilePath,
              "revid:" + revision.getRevId() + "@" + revision.getRepositorySpec());
      getRev.execute();

      byte[] fileContent = getRev.getContentData();
      mContent = ActionUtils.bytesToString(fileContent);
      return mContent;
    } else {
      return getLocalContent();
    }
  }

  @NotNull
  public FilePath getFile() {
    return mFilePath;
  }

  @NotNull
  public VcsRevisionNumber getRevisionNumber() {
    // A parent revision with no explicit number gets a fresh parent revision number on every call,
    // and skips the revision info lookup.
    if (mRevisionNumber == null && mIsParentRevision) {
        PlasticFile pf = PlasticFile.create(mFilePath);
        return new PlasticVcsParentRevisionNumber(pf);
    }
    // This call also fills mRevisionNumber, so the field returned below is non-null.
    if (createRevisionNumberIfNeeded() == null) {
      return VcsRevisionNumber.NULL;
    }
    return mRevisionNumber;
  }

  @NotNull
  public static ContentRevision createRevision(@NotNull String path) {
    // The path is always treated as a file, not a directory, and the revision reflects the current
    // on-disk content.
    return CurrentContentRevision.create(VcsUtil.getFilePath(path, false));
  }

  @NotNull
  public static ContentRevision createParentRevision(@NotNull Project project, @NotNull String path){

    FilePath file = VcsUtil.getFilePath(path, false);

    if(file.getFileType().isBinary()) {
      return new PlasticBinaryContentRevision(project, file, true);
    } else {
      return new PlasticContentRevision(project, file, true);
    }
  }

  @Nullable
  protected PlasticVcsRevisionNumber createRevisionNumberIfNeeded() {
    // When building fails the field stays null, so the lookup is tried again on the next call.
    if (mRevisionNumber == null) {
      mRevisionNumber = buildRevisionNumber();
    }

    return mRevisionNumber;
  }

  @Nullable
  private PlasticVcsRevisionNumber buildRevisionNumber() {
    PlasticFile pf = PlasticFile.create(mFilePath);
    InternalRevisionInfo rev = pf.getRevisionInfo();

    // A null result arises either when the file has no revision info or when the path has no
    // VirtualFile.
    if(rev == null) {
      return null;
    }
    else {
      final VirtualFile vFile = mFilePath.getVirtualFile();
      return vFile == null ? null : new PlasticVcsRevisionNumber(rev, ActionUtils.getCorrectPath(vFile));
    }
  }

  @Nullable
  private String getLocalContent() throws VcsException {
    // Delegates to CurrentContentRevision, so the result always follows the live file.
    return CurrentContentRevision.create(mFilePath).getContent();
  }
}
