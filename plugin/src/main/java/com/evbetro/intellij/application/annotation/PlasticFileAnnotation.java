/*
 * Adapts a PlasticAnnotationInfo to the IDE's FileAnnotation so the editor can show revision, date
 * and author beside each line. Every per-line query looks up the AnnotatedLine at that index and
 * derives its value from it. A null annotation info or an out-of-range index yields null, and a
 * null annotation info reports zero lines and empty content. History and the current revision are
 * supplied by the caller and returned unchanged.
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

  public PlasticFileAnnotation(@NotNull Project project,
                               @NotNull VirtualFile vFile,
                               PlasticAnnotationInfo plasticAnnotationInfo,
                               List<VcsFileRevision> history,
                               VcsRevisionNumber revision) {
    super(project);
    mVirtualFile = vFile;
    mProject = project;
    mLastRevisionNumber = revision;
    mPlasticAnnotationInfo = plasticAnnotationInfo;
    mHistory = history;
  }

  @NotNull
  @Override
  public LineAnnotationAspect[] getAspects() {
    // The revision aspect is hidden by default; date and author are shown.
    return new LineAnnotationAspect[] {
        REVISION,
        DATE,
        OWNER
    };
  }

  @Override
  public String getToolTip(int lineNumber) {
    // The tooltip is the full path#revision spec built in getLineRevisionNumber, or an empty
    // string when the line has no revision.
    VcsRevisionNumber revisionNumber = getLineRevisionNumber(lineNumber);

    if (revisionNumber instanceof PlasticVcsRevisionNumber) {
      return ((PlasticVcsRevisionNumber) revisionNumber).getRevisionSpec();
    }

    return "";
  }

  @Override
  public String getAnnotatedContent() {
    if (mPlasticAnnotationInfo == null)
      return "";

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mPlasticAnnotationInfo.size(); i++) {
      try {
        AnnotatedLine line = mPlasticAnnotationInfo.getAnnotatedLine(i);

        // Line breaks inside an entry are removed and exactly one newline is appended per entry,
        // so entries "a\r\n" and "b" give "a\nb\n".
        if (line != null)
          sb.append(line.getLine().replaceAll("\\n", "").replaceAll("\\r", ""));

      } catch (VcsException e) {
        //Do nothing
      }
      // Appended outside the try so a missing or failing line still occupies one line, keeping
      // content aligned with line numbers.
      sb.append("\n");
    }

    return sb.toString();
  }

  @Override
  public VcsRevisionNumber getLineRevisionNumber(int lineNumber) {
    try {
      if (mPlasticAnnotationInfo == null) {
        return null;
      }

      AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
      if (annotatedLine == null) {
        return null;
      }

      // A new object is built on each call; since equality uses the id and spec, two calls for the
      // same line compare equal.
      return new PlasticVcsRevisionNumber(
          annotatedLine.getRevisionInfo(),
          ActionUtils.getCorrectPath(mVirtualFile));
    } catch (VcsException ex) {
      // A lookup failure is shown to the user in an error dialog and the method returns null.
      AbstractVcsHelper.getInstance(mProject).showError(ex, Localization.bind("dialog.title.plastic"));
    }

    return null;
  }

  @Override
  public List<VcsFileRevision> getRevisions() {
    return mHistory;
  }

  @Override
  public Date getLineDate(int lineNumber) {
    try {
      if (mPlasticAnnotationInfo == null)
        return null;

      AnnotatedLine line = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
      if (line == null)
        return null;

      return line.getRevisionInfo().getTimeStamp();
    } catch (VcsException e) {
      // Unlike the aspects, which return "" on failure, a failed date lookup is rethrown
      // unchecked.
      throw new RuntimeException(e);
    }

  }

  @Override
  public VcsRevisionNumber originalRevision(int i) {
    // The original revision is the same as the line revision, as there is no source switching and
    // getAnnotationSourceSwitcher returns null.
    return getLineRevisionNumber(i);
  }

  @Nullable
  @Override
  public VcsRevisionNumber getCurrentRevision() {
    return mLastRevisionNumber;
  }

  @Override
  public void dispose() {

  }

  @Override
  public boolean revisionsNotEmpty() {
    // The history is null for an empty annotation, which has no revisions.
    return mHistory != null && !mHistory.isEmpty();
  }

  @Override
  public int getLineCount() {
    if (mPlasticAnnotationInfo == null)
      return 0;

    return mPlasticAnnotationInfo.size();
  }

  @Override
  public VirtualFile getFile() {
    return mVirtualFile;
  }

  @Override
  public AnnotationSourceSwitcher getAnnotationSourceSwitcher() {
    return null;
  }

  /**
   * Shows the bare revision spec without the file path; a failed lookup gives "", while a missing
   * line gives null.
   */
  private final LineAnnotationAspect REVISION = new LineAnnotationAspect() {
    @Nullable
    @Override
    public String getValue(int lineNumber) {
      try {
        if (mPlasticAnnotationInfo == null)
          return null;

        AnnotatedLine line = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
        if (line == null)
          return null;

        return line.getRevisionInfo().getRevisionSpec();
      } catch (VcsException e) {
        return "";
      }
    }

    @Nullable
    @Override
    public String getTooltipText(int i) {
      return null;
    }

    @NotNull
    @Override
    public String getId() {
      return "Revision";
    }

    @Override
    public boolean isShowByDefault() {
      return false;
    }
  };

  /**
   * Formats dates in the default locale's medium style, without the time of day.
   */
  private DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);

  /**
   * Turns each line's revision timestamp into text with mDateFormatter.
   */
  private final LineAnnotationAspect DATE = new LineAnnotationAspect() {
    @Nullable
    @Override
    public String getValue(int lineNumber) {
      try {
        if (mPlasticAnnotationInfo == null)
          return null;

        AnnotatedLine line = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
        if (line == null)
          return null;

        return mDateFormatter.format(line.getRevisionInfo().getTimeStamp());
      } catch (VcsException e) {
        return "";
      }

    }

    @Nullable
    @Override
    public String getTooltipText(int i) {
      return null;
    }

    @NotNull
    @Override
    public String getId() {
      return "Date";
    }

    @Override
    public boolean isShowByDefault() {
      return true;
    }
  };


  /**
   * Reported to the IDE under the id "Author" and shows the owner recorded on the line.
   */
  private final LineAnnotationAspect OWNER = new LineAnnotationAspect() {
    @Nullable
    @Override
    public String getValue(int lineNumber) {
      try {
        if (mPlasticAnnotationInfo == null)
          return null;

        AnnotatedLine line = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);
        if (line == null)
          return null;

        return line.getOwner();
      } catch (VcsException e) {
        return "";
      }
    }

    @Nullable
    @Override
    public String getTooltipText(int i) {
      return null;
    }

    @NotNull
    @Override
    public String getId() {
      return "Author";
    }

    @Override
    public boolean isShowByDefault() {
      return true;
    }
  };
}
