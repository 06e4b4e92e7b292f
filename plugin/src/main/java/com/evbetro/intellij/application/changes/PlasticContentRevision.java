/*
 * Base ContentRevision for Plastic files; it loads a file's text lazily at a revision. The public
 * constructor takes a revision number directly. The package-private one takes a current path
 * instead, and the number is derived later from PlasticFile revision info. getContent returns null
 * for directories or when the VCS is disabled, and reads the workspace copy when no revision
 * resolves or the revision is checked out. Otherwise it fetches the revision by a revid spec and
 * caches the text. createParentRevision reuses a Change's before-revision when it is already of
 * this type.
 */
package com.evbetro.intellij.application.changes;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.operations.GetRevisionContentOperation;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticContentRevision
  implements ContentRevision
{
  @NotNull
  private final Project mProject;
  @Nullable
  private String mContent;
  @Nullable
  private FilePath mCurrentRevisionPath;
  @NotNull
  protected final FilePath mFilePath;
  @Nullable
  protected PlasticVcsRevisionNumber mRevisionNumber;

  public PlasticContentRevision(@NotNull Project project, @NotNull FilePath filePath, @Nullable PlasticVcsRevisionNumber revisionNumber)
  {
    this.mContent = null;
    // mCurrentRevisionPath stays null here, so revision lookup and local reads use mFilePath.
    this.mCurrentRevisionPath = null;

    mProject = project;
    mFilePath = filePath;
    mRevisionNumber = revisionNumber;
  }

  PlasticContentRevision(@NotNull Project project, @NotNull FilePath filePath, @Nullable FilePath currentRevisionPath)
  {
    this.mContent = null;
    this.mCurrentRevisionPath = null;

    mProject = project;
    mFilePath = filePath;
    // mRevisionNumber is left null and resolved on first use by createRevisionNumberIfNeeded.
    this.mCurrentRevisionPath = currentRevisionPath;
  }

  @Override
  @Nullable
  public String getContent()
    throws VcsException
  {
    if (mContent != null)
      return mContent;
	
    if (mFilePath.isDirectory())
      return null;
    if (!PlasticVcs.getInstance(mProject).isEnabled())
    {
      return null;
    }
    PlasticVcsRevisionNumber revision = createRevisionNumberIfNeeded();

    // A checked-out revision's content is the workspace copy, so nothing is fetched.
    if ( ( null == revision ) || revision.isCheckedOut() )
      return getLocalContent();

    GetRevisionContentOperation getRev =
      new GetRevisionContentOperation( mFilePath.getPath(),
                                       String.format( "revid:%s@%s",
                                                      revision.getRevId(),
                                                      revision.getRepositorySpec() ));
    getRev.execute();
    byte[] fileContent = getRev.getContentData();

    // Only this fetched case is cached, so later calls skip the repository.
    mContent = ActionUtils.bytesToString(fileContent);
    return mContent;
  }

  @Override
  @NotNull
  public FilePath getFile()
  {
    return mFilePath;
  }

  @NotNull
  public VcsRevisionNumber getRevisionNumber()
  {
    // Before resolution this returns the NULL sentinel to keep the @NotNull contract. It does not
    // trigger resolution itself.
    return this.mRevisionNumber == null ? VcsRevisionNumber.NULL : this.mRevisionNumber;
  }

  @NotNull
  public static ContentRevision createRevision(@NotNull String path) {
    return CurrentContentRevision.create(VcsUtil.getFilePath(path, false));
  }

  @NotNull
  public static ContentRevision createParentRevision(@NotNull Project project, @NotNull String path, @NotNull String currentPath, @Nullable Change change)
  {
    // Reusing the change's own Plastic before-revision keeps its resolved revision number and any
    // cached content.
    if ((change != null) && (change.getBeforeRevision() != null) && ((change.getBeforeRevision() instanceof PlasticContentRevision))) {
      return change.getBeforeRevision();
    }

    FilePath file = VcsUtil.getFilePath(path, false);
    FilePath currentFile = VcsUtil.getFilePath(currentPath, false);
    // Binary or text is decided by the file type of path, not currentPath.
    return file.getFileType().isBinary() ? 
    		new PlasticBinaryContentRevision(project, file, currentFile) :
      		new PlasticContentRevision(project, file, currentFile);
  }

  @Nullable
  protected PlasticVcsRevisionNumber createRevisionNumberIfNeeded()
  {
    // Resolved once and kept. A null result is not stored, so lookup is retried on the next call.
    if (mRevisionNumber == null) {
      mRevisionNumber = buildRevisionNumber(mCurrentRevisionPath != null ? mCurrentRevisionPath : mFilePath);
    }

    return mRevisionNumber;
  }

  @Nullable
  private PlasticVcsRevisionNumber buildRevisionNumber(FilePath path)
  {
	PlasticFile pf = PlasticFile.create( path );
	InternalRevisionInfo rev = pf.getRevisionInfo();

    // Null when Plastic has no revision info or no virtual file exists for the path; callers then
    // fall back to local content.
    if (null == rev)
    	return null;

    VirtualFile vFile = path.getVirtualFile();
    if ( null == vFile )
    	return null;

    return new PlasticVcsRevisionNumber( rev, ActionUtils.getCorrectPath( vFile ) );
  }

  @Nullable
  private String getLocalContent()
    throws VcsException
  {
    // The current revision path is preferred; mFilePath is used only when it is null.
    FilePath filePath = Objects.requireNonNullElse(mCurrentRevisionPath, mFilePath);
    return CurrentContentRevision.create(filePath).getContent();
  }
}
