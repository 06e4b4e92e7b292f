/*
 * Supplies a file's content at a Plastic revision for change and diff views. The revision number
 * is either given up front or built lazily from the file's revision info. Content is read from
 * disk when there is no revision or the revision is checked out. Otherwise a
 * GetRevisionContentOperation fetches it, and the result is cached in mContent. Parent revisions,
 * made through createParentRevision, carry only a flag and report a PlasticVcsParentRevisionNumber
 * while no revision has been set.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.ActionUtils;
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

public class PlasticContentRevision implements ContentRevision {

    public PlasticContentRevision(
            @NotNull Project project, @NotNull FilePath filePath, @Nullable PlasticVcsRevisionNumber revisionNumber) {
        mProject = project;
        mFilePath = filePath;
        mRevision = revisionNumber;
    }

    @Nullable
    protected PlasticVcsRevisionNumber getRevision(){
        // A resolved revision is stored for later calls; a null result leaves mRevision null, so a
        // failed lookup is tried again on the next call.
        if( mRevision == null ) {
            mRevision = buildRevision();
        }
        return mRevision;
    }

    @Override
    @Nullable
    public String getContent() throws VcsException {
        // Only fetched repository content is cached; local content is never stored in mContent, so
        // it is read from disk again on each call.
        if( mContent != null )
            return mContent;

        // Directories have no content.
        if(mFilePath.isDirectory())
            return null;

        PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
        // When the VCS is disabled, null is returned without any Plastic call.
        if( !plasticVcs.isEnabled() ){
            return null;
        }

        PlasticVcsRevisionNumber revision = getRevision();
        // With no revision, or a checked-out one, the workspace file holds the wanted content, so
        // it is read from disk.
        if ( revision == null || revision.isCheckedOut() ) {
            return getLocalContent();
        } else {
            PlasticManager manager = PlasticManager.getInstance(mProject);

            String repSpec = manager.getRepositorySpecFor( mFilePath.getVirtualFile() );

            GetRevisionContentOperation getRev = new GetRevisionContentOperation(
                    mFilePath.getPath(), "revid:" + revision.getRevId() + "@" + repSpec);

            getRev.execute();

            byte[] fileContent = getRev.getContentData();

            // The bytes are converted by ActionUtils and cached, so later calls skip the
            // operation.
            mContent = ActionUtils.bytesToString(fileContent);

            return mContent;
        }
    }

    @Override
    @NotNull
    public FilePath getFile() {
        //noinspection ConstantConditions
        return mFilePath;
    }

    @NotNull
    public VcsRevisionNumber getRevisionNumber() {
        // A parent revision with no known revision is wrapped in a new
        // PlasticVcsParentRevisionNumber on each call. It falls back to VcsRevisionNumber.NULL
        // when no PlasticFile can be made for the path.
        if( mRevision == null && mIsParentRevision) {
            PlasticFile pf = PlasticFile.create(mFilePath);
            if(pf == null)
                return VcsRevisionNumber.NULL;

            return new PlasticVcsParentRevisionNumber(pf);
        }

        // Otherwise the revision is resolved lazily, and NULL stands in for an unresolved one.
        if ( getRevision() == null )
            return VcsRevisionNumber.NULL;

        //noinspection ConstantConditions
        return mRevision;
    }

    /**
     * Used for parent revisions. mRevision starts null here, so getRevisionNumber takes its parent
     * branch.
     */
    PlasticContentRevision(
            @NotNull Project project,
            @NotNull FilePath filePath,
            boolean isParent) {
        mProject = project;
        mFilePath = filePath;
        mIsParentRevision = isParent;
    }

    @NotNull
    static ContentRevision createRevision( @NotNull String path ) {
        // The current revision reads straight from disk with no Plastic call; the false argument
        // marks the path as not a directory.
        return CurrentContentRevision.create(VcsUtil.getFilePath(path, false));
    }

    @NotNull
    static ContentRevision createParentRevision( @NotNull Project project, @NotNull String path ) {
        FilePath file = VcsUtil.getFilePath(path, false);

        // The file type decides the class: binary types get a PlasticBinaryContentRevision, and
        // all others get the text revision.
        if(file.getFileType().isBinary()) {
            return new PlasticBinaryContentRevision(project, file, true);
        } else {
            return new PlasticContentRevision(project, file, true);
        }
    }

    @NotNull protected final Project mProject;
    @Nullable private String mContent = null;
    /**
     * Null until it is passed in or resolved by getRevision.
     */
    @Nullable PlasticVcsRevisionNumber mRevision;
    private boolean mIsParentRevision;
    @NotNull final FilePath mFilePath;

    @Nullable
    private PlasticVcsRevisionNumber buildRevision(){
        // Each lookup step returns null when its input is missing: no PlasticFile, no revision
        // info, or no virtual file for the path.
        PlasticFile pf = PlasticFile.create(mFilePath);
        if( pf == null )
            return null;

        InternalRevisionInfo rev = pf.getRevisionInfo();
        if ( rev == null ) {
            return null;
        }

        VirtualFile vFile = mFilePath.getVirtualFile();
        if ( vFile == null ) {
            return null;
        }

        return new PlasticVcsRevisionNumber( rev, ActionUtils.getCorrectPath(vFile) );
    }

    @Nullable
    private String getLocalContent() throws VcsException {
        // Reading is delegated to the platform's current-content revision, which reads the file on
        // disk.
        return CurrentContentRevision.create(mFilePath).getContent();
    }
}
