/*
 * Supplies the IDE's line-by-line annotation for one file from a PlasticAnnotationInfo that maps
 * line indexes to AnnotatedLine records. Three column aspects (revision spec, date and owner) and
 * the per-line methods each look up the line and return null when the info is absent or the line
 * has no entry. getLineRevisionNumber combines a line's revision info with the file's path into a
 * PlasticVcsRevisionNumber, and the tooltip and originalRevision reuse it. The history list and
 * the current revision are stored as given and returned unchanged.
 */
package com.evbetro.intellij.application.annotation;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.PlasticVcsRevisionNumber;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commontypes.AnnotatedLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.AnnotationSourceSwitcher;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticFileAnnotation extends FileAnnotation {
	private PlasticAnnotationInfo mPlasticAnnotationInfo;
	private VirtualFile mVirtualFile;
	private final Project mProject;
	private final VcsRevisionNumber mLastRevisionNumber;
	private List<VcsFileRevision> mHistory = null;
	/**
	 * Hidden by default. A VcsException during lookup yields an empty string, while missing info
	 * or a missing line yields null.
	 */
	private final LineAnnotationAspect REVISION = new LineAnnotationAspect() {
		@Nullable
		public String getValue(int lineNumber) {
			try {
				if (mPlasticAnnotationInfo == null) {
					return null;
				}
				AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

				if (annotatedLine == null) {
					return null;
				}
				return annotatedLine.getRevisionInfo().getRevisionSpec();
			} catch (VcsException e) {
			}
			return "";
		}

		@Nullable
		public String getTooltipText(int line) {
			return null;
		}

		@NotNull
		public String getId() {
			return "Revision";
		}

		public boolean isShowByDefault() {
			return false;
		}
	};
	/**
	 * Used by the date aspect, in the medium style of the default locale.
	 */
	private DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final LineAnnotationAspect DATE = new LineAnnotationAspect() {
		@Nullable
		public String getValue(int lineNumber) {
			try {
				if (mPlasticAnnotationInfo == null) {
					return null;
				}
				AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

				if (annotatedLine == null) {
					return null;
				}
				return mDateFormatter.format(annotatedLine.getRevisionInfo().getTimeStamp());
			} catch (VcsException e) {
			}
			return "";
		}

		@Nullable
		public String getTooltipText(int line) {
			return null;
		}

		@NotNull
		public String getId() {
			return "Date";
		}

		public boolean isShowByDefault() {
			return true;
		}
	};
	private final LineAnnotationAspect OWNER = new LineAnnotationAspect() {
		@Nullable
		public String getValue(int lineNumber) {
			try {
				if (mPlasticAnnotationInfo == null) {
					return null;
				}
				AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
				if (annotatedLine == null) {
					return null;
				}
				return annotatedLine.getOwner();
			} catch (VcsException e) {
			}
			return "";
		}

		@Nullable
		public String getTooltipText(int line) {
			return null;
		}

		@NotNull
		public String getId() {
			return "Author";
		}

		public boolean isShowByDefault() {
			return true;
		}
	};

	public PlasticFileAnnotation(@NotNull Project project, @NotNull VirtualFile vFile, PlasticAnnotationInfo plasticAnnotationInfo, List<VcsFileRevision> history, VcsRevisionNumber revision) {
		super(project);
		this.mVirtualFile = vFile;
		this.mProject = project;
		this.mLastRevisionNumber = revision;
		this.mPlasticAnnotationInfo = plasticAnnotationInfo;
		this.mHistory = history;
	}

	/**
	 * Delegates to getLineRevisionNumber, so a lookup failure can raise the same error dialog.
	 */
	public VcsRevisionNumber originalRevision(int lineNumber) {
		return getLineRevisionNumber(lineNumber);
	}

	@Nullable
	public VcsRevisionNumber getCurrentRevision() {
		return this.mLastRevisionNumber;
	}

	public void dispose() {
	}

	public boolean revisionsNotEmpty() {
		// The history is null for an empty annotation, which has no revisions.
		return this.mHistory != null && !this.mHistory.isEmpty();
	}

	public String getToolTip(int lineNumber) {
		VcsRevisionNumber revisionNumber = getLineRevisionNumber(lineNumber);
		// Only Plastic revisions supply a spec here; a null result from a missing line also falls
		// through to the empty string.
		if ((revisionNumber instanceof PlasticVcsRevisionNumber)) {
			PlasticVcsRevisionNumber plasticRevision = (PlasticVcsRevisionNumber) revisionNumber;
			return plasticRevision.getRevisionSpec();
		}
		return "";
	}

	@NotNull
	public LineAnnotationAspect[] getAspects() {
		return new LineAnnotationAspect[] {REVISION, DATE, OWNER};
	}

	public int getLineCount() {
		if (this.mPlasticAnnotationInfo == null) {
			return 0;
		}
		// The number of entries in the info is the line count, and the count is zero when no info
		// was supplied.
		return this.mPlasticAnnotationInfo.size();
	}

	public String getAnnotatedContent() {
		if (this.mPlasticAnnotationInfo == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Every index gets a newline even when its line is missing or its lookup fails, so line i
		// of the output stays aligned with annotation line i.
		for (int i = 0; i < this.mPlasticAnnotationInfo.size(); i++) {
			try {
				AnnotatedLine annotatedLine = this.mPlasticAnnotationInfo.getAnnotatedLine(i);
				if (annotatedLine != null) {
					// Strips embedded LF and CR characters so each annotated line takes exactly
					// one output line.
					sb.append(annotatedLine.getLine().replaceAll("\\n", "").replaceAll("\\r", ""));
				}
			} catch (VcsException vcsException) {
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	public VcsRevisionNumber getLineRevisionNumber(int lineNumber) {
		try {
			if (this.mPlasticAnnotationInfo == null) {
				return null;
			}
			AnnotatedLine annotatedLine = this.mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

			if (annotatedLine == null)
				return null;
			// The path from ActionUtils.getCorrectPath becomes the prefix of the new revision's
			// spec; for example, path P and spec S give "P#S".
			return new PlasticVcsRevisionNumber(annotatedLine.getRevisionInfo(), ActionUtils.getCorrectPath(this.mVirtualFile));
		} catch (VcsException ex) {
			// Unlike the column aspects, this method reports a failure in an error dialog whose
			// title comes from a localized key, and then it returns null.
			AbstractVcsHelper.getInstance(this.mProject).showError(ex, Localization.bind("dialog.title.plastic"));
		}
		return null;
	}

	public List<VcsFileRevision> getRevisions() {
		return this.mHistory;
	}

	public Date getLineDate(int lineNumber) {
		Date lineDate = null;
		try {
			if (this.mPlasticAnnotationInfo == null) {
				return null;
			}
			AnnotatedLine annotatedLine = this.mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

			if (annotatedLine == null) {
				return null;
			}
			lineDate = annotatedLine.getRevisionInfo().getTimeStamp();
		} catch (VcsException ex) {
			// Here a failed lookup is rethrown as an unchecked exception rather than swallowed or
			// shown.
			throw new RuntimeException(ex);
		}

		return lineDate;
	}

	public VirtualFile getFile() {
		return this.mVirtualFile;
	}

	public AnnotationSourceSwitcher getAnnotationSourceSwitcher() {
		return null;
	}
}
