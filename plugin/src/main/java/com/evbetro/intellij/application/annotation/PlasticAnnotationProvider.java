/*
 * Supplies the IDE's line-by-line annotations for files inside a workspace that PlasticManager
 * knows about. Both annotate entry points resolve the workspace and return an empty
 * PlasticFileAnnotation when there is none. Otherwise annotateFor filters out missing,
 * uncontrolled and newly added files, and files hit during a cool-down, then tries doAnnotate up
 * to three times. doAnnotate runs AnnotateCommand while an ephemeral shell is open and attaches
 * the file history. A call whose attempts all fail is counted under mLock, and enough such calls
 * suspend annotation for a fixed number of minutes.
 */
package com.evbetro.intellij.application.annotation;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.history.PlasticFileRevision;
import com.evbetro.intellij.application.PlasticManager;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.evbetro.plastic.commands.AnnotateCommand;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticEphemeralShell;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticAnnotationProvider implements AnnotationProvider
{
	// After repeated annotate failures, annotate is skipped for a while.
	private final static int MAX_FAILED_ATTEMPTS = 5;
	/**
	 * Converted to milliseconds when the cool-down starts: 5 * 60 * 1000 = 300000 ms added to the
	 * current time.
	 */
	private final static int SKIP_ANNOTATE_MINUTES = 5;

	public PlasticAnnotationProvider(Project project) {
		mProject = project;
	}

	@Override
	public boolean isAnnotationValid( @NotNull VcsFileRevision rev ) {
		return true;
	}

	@NotNull
	@Override
	public FileAnnotation annotate( @NotNull VirtualFile file, VcsFileRevision revision ) {
		final WorkspaceInfo wkInfo =
				PlasticManager.getInstance( mProject ).getWorkspaceForVirtualFile( file );

		if ( wkInfo == null ) {
			// With no workspace, the annotation carries null line info, null history and a null
			// revision number.
			return new PlasticFileAnnotation( mProject, file, null, null, null );
		}

		// A null revision passes through the cast and means the current workspace file. A non-null
		// revision of any other class throws ClassCastException.
		return annotateFor( (PlasticFileRevision) revision, file, wkInfo );
	}

	@NotNull
	@Override
	public FileAnnotation annotate( @NotNull VirtualFile file ) {
		WorkspaceInfo wkInfo =
				PlasticManager.getInstance( mProject ).getWorkspaceForVirtualFile( file );

		if ( wkInfo == null ) {
			return new PlasticFileAnnotation( mProject, file, null, null, null );
		}

		return annotateFor( null, file, wkInfo );
	}

	private FileAnnotation annotateFor( PlasticFileRevision revision,
				@NotNull VirtualFile file, @NotNull WorkspaceInfo wkInfo
	) {
		if ( !file.exists() )
			return new PlasticFileAnnotation( mProject, file, null, null, null );

		PlasticFile plasticFile = PlasticFile.create( file );

		// Short-circuit order: isAddedFile and shouldSkipAnnotate run only for controlled files
		// with Plastic enabled, and the cool-down is checked last.
		if ( !isUnderVcsControl( plasticFile ) ||
				isAddedFile ( plasticFile ) || shouldSkipAnnotate()
		) {
			return new PlasticFileAnnotation( mProject, file, null, null, null );
		}

		VcsException lastException = null;
		// Up to three attempts; the first success returns at once. Only the last failure's
		// exception is kept for the error dialog.
		for ( int i = 0; i < 3; i++ ) {
			try {
				return doAnnotate( revision, file, wkInfo );
			} catch ( PlasticException | IOException e ) {
				lastException = new VcsException( Localization.bind( "error.encountered",
						String.format( "Unable to load annotations for file '%s': %s",
								file.getPath(), e.getMessage() ) ));
			}
		}

		// One annotateFor call whose three attempts all failed counts once. On the fifth such call
		// the counter drops back to 0 and annotation is skipped for the next 300000 ms.
		synchronized( mLock ) {
			failedAttempts++;
			if ( failedAttempts >= MAX_FAILED_ATTEMPTS ) {
				failedAttempts = 0;
				skipUntilTimestamp = new Date( new Date().getTime() +
												SKIP_ANNOTATE_MINUTES * 60 * 1000 );
			}
		}

		// The error is shown through the IDE's VCS helper, and an empty annotation is still
		// returned, so callers never get null.
		ArrayList<VcsException> errors = new ArrayList<>();
		errors.add( lastException );
		AbstractVcsHelper.getInstance( mProject ).
				showErrors(
					errors,
					Localization.bind( "dialog.title.plastic" ) );

		return new PlasticFileAnnotation( mProject, file, null, null, null );
	}

	private FileAnnotation doAnnotate( PlasticFileRevision revision,
				@NotNull VirtualFile file, @NotNull WorkspaceInfo wkInfo
	) throws PlasticException, IOException {
		if ( !file.exists() )
			return new PlasticFileAnnotation( mProject, file, null, null, null );

		// With no revision, the workspace path is annotated; otherwise the spec has the form
		// revid:<revision id>@<repository spec>.
		String spec = ( revision == null ) ?
				file.getPath() :
				String.format( "revid:%s@%s", revision.getRevisionId(), revision.getRepositorySpec() );

		AnnotateCommand annotateCmd = new AnnotateCommand( wkInfo, spec );
		// The shell is built before the command runs and closed in finally, even when execute or
		// line parsing throws.
		PlasticEphemeralShell shell = PlasticEphemeralShell.build();

		try {
			annotateCmd.execute();
			ArrayList lines = annotateCmd.getAnnotatedLines();
			PlasticAnnotationInfo annotationInfo = new PlasticAnnotationInfo( file, lines );
			return new PlasticFileAnnotation( mProject, file, annotationInfo,
				getHistory( file ), ( revision == null ? null : revision.getRevisionNumber()) );
		} finally {
			shell.close();
		}
	}

    private List<VcsFileRevision> getHistory( @NotNull VirtualFile file ) {
        List<VcsFileRevision> result = new ArrayList<VcsFileRevision>();

        try {
            // History is queried by the path from ActionUtils.getCorrectPath, and each
            // RevisionInfo is wrapped in a PlasticFileRevision. A PlasticException gives null
            // rather than an empty list, so the annotation then has no history.
            RevisionInfo[] revisions = QueryCommands.GetHistory( ActionUtils.getCorrectPath( file ) );
            for ( RevisionInfo revision : revisions )
                result.add( new PlasticFileRevision( revision, file ) );
            return result;
        } catch( PlasticException e ) {
			return null;
        }
    }

	/**
	 * False when fstat fails or the file is not controlled; otherwise the project's Plastic
	 * settings must exist and be enabled.
	 */
	private boolean isUnderVcsControl( PlasticFile file ) {
		try {
			if ( !file.getFstat( mProject ).isControlled() )
				return false;
		} catch ( VcsException e ) {
			return false;
		}

		PlasticSettings settings = PlasticSettings.getSettings( mProject );
		return ( settings != null && settings.isEnabled() );
	}

	/**
	 * An fstat failure is treated as not added, so the caller goes on to annotate.
	 */
	private boolean isAddedFile( PlasticFile file ) {
		try {
			return ( file.getFstat( mProject ).getStatus() == FStat.STATUS_ADDED );
		} catch ( VcsException e ) {
			return false;
		}
	}

	private boolean shouldSkipAnnotate() {
		synchronized( mLock ) {
			// Before the first cool-down nothing is skipped. After the window passes, the
			// timestamp stays set, but before() returns false.
			if ( null == skipUntilTimestamp )
				return false;

			return ( new Date() ).before( skipUntilTimestamp );
		}
	}

	private final Project mProject;

	// Failed annotate requests are counted; once MAX_FAILED_ATTEMPTS is reached the
	// counter is reset and annotate is skipped until skipUntilTimestamp.
	private int failedAttempts = 0;
	private Date skipUntilTimestamp = null;
	/**
	 * failedAttempts and skipUntilTimestamp are read and written only inside synchronized(mLock).
	 */
	private final Object mLock = new Object();
}
