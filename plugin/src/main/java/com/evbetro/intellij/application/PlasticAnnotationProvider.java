/*
 * Produces blame annotations for files in Plastic workspaces. Both annotate methods resolve the
 * file's workspace and return an empty PlasticFileAnnotation when there is none. annotateFor also
 * returns that empty result for files that are not controlled, files that were just added, and
 * while annotation is paused. A real annotation runs AnnotateCommand on the working file or on a
 * revid spec, then combines the annotated lines with the file history and the current revision.
 * Calls that fail after all retries are counted under mLock, and each fifth one pauses annotation
 * for five minutes.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.application.annotation.PlasticAnnotationInfo;
import com.evbetro.intellij.application.annotation.PlasticFileAnnotation;
import com.evbetro.intellij.application.history.PlasticFileRevision;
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

public class PlasticAnnotationProvider implements AnnotationProvider {
    /**
     * A failure counts once per annotateFor call, and only after all its retries have failed.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * Length of the pause: 5 minutes gives 1000 * 60 * 5 = 300000 ms added to the current time.
     */
    private static final int SKIP_ANNOTATE_MINUTES = 5;
    private final Project mProject;
    /**
     * failedAttempts and skipUntilTimestamp are read and written only while holding mLock.
     */
    private int failedAttempts = 0;
    private Date skipUntilTimestamp = null;
    private final Object mLock = new Object();

    public PlasticAnnotationProvider(Project project) {
        mProject = project;
    }

    /**
     * Every annotation is reported as valid, whatever the revision.
     */
    public boolean isAnnotationValid(@NotNull VcsFileRevision rev) {
        return true;
    }

    @NotNull
    public FileAnnotation annotate(@NotNull VirtualFile file,
                                   VcsFileRevision revision) {
        WorkspaceInfo wkInfo =
                PlasticManager.getInstance(mProject).getWorkspaceForVirtualFile(file);

        if (wkInfo == null) {
            return new PlasticFileAnnotation(mProject, file, null, null, null);
        }

        // Expects a PlasticFileRevision, whose revision id selects the revision to annotate.
        String revId = ((PlasticFileRevision) revision).getRevisionId();
        return annotateFor(revId, file, wkInfo);
    }

    @NotNull
    public FileAnnotation annotate(@NotNull VirtualFile file) {
        WorkspaceInfo wkInfo =
                PlasticManager.getInstance(mProject).getWorkspaceForVirtualFile(file);

        // A file that no longer exists locally gets the empty annotation.
        if (wkInfo == null || !file.exists()) {
            return new PlasticFileAnnotation(mProject, file, null, null, null);
        }

        return annotateFor(null, file, wkInfo);
    }

    private FileAnnotation annotateFor(
            String revId,
            @NotNull VirtualFile file,
            @NotNull WorkspaceInfo wkInfo) {
        PlasticFile plasticFile = PlasticFile.create(file);

        // Any of these three conditions returns the empty annotation without showing an error.
        if (!isUnderVcsControl(plasticFile) || isAddedFile(plasticFile) || shouldSkipAnnotate()) {
            return new PlasticFileAnnotation(mProject, file, null, null, null);
        }

        VcsException exception = null;
        // Up to three tries are made. The first success returns at once, and only the message from
        // the last failure is kept.
        int maxRetries = 3;

        for (int i = 0; i < maxRetries; i++) {
            try {
                return doAnnotate(revId, file, wkInfo);
            }
            catch (PlasticException | IOException e) {
                exception = new VcsException(Localization.bind("error.encountered",
                        String.format("Unable to load annotations for file '%s': %s",
                        file.getPath(), e.getMessage())));
            }
        }

        // Reached only when all three tries have failed. For example, the fifth such call resets
        // the counter to 0 and pauses annotation until five minutes from now.
        synchronized (mLock) {
            failedAttempts++;
            if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
                failedAttempts = 0;
                skipUntilTimestamp = new Date(new Date().getTime() + 1000 * 60 * SKIP_ANNOTATE_MINUTES);
            }
        }

        ArrayList<VcsException> errors = new ArrayList<VcsException>();
        // The single kept exception is put in a list for showErrors, and the user still gets the
        // empty annotation.
        errors.add(exception);

        AbstractVcsHelper.getInstance(mProject).showErrors(errors,
                com.evbetro.intellij.i18n.Localization.bind("dialog.title.plastic"));
        return new PlasticFileAnnotation(mProject, file, null, null, null);
    }

    private FileAnnotation doAnnotate(String revId,
            @NotNull VirtualFile file,
            @NotNull WorkspaceInfo wkInfo)
            throws PlasticException, IOException {
        String repSpec =
                PlasticManager.getInstance(mProject).getRepositorySpecFor(file);

        // With no revision id the working copy path is annotated; otherwise the spec joins the id
        // and the repository spec, for example id 42 with spec rep gives revid:42@rep.
        String spec = (revId == null ? file.getPath() : "revid:" + revId + "@" + repSpec);
        AnnotateCommand annotateCmd = new AnnotateCommand(wkInfo, spec);
        // The ephemeral shell is built before the command runs and is closed in finally, whether
        // the command succeeds or throws.
        PlasticEphemeralShell shell = PlasticEphemeralShell.build();

        try {
            annotateCmd.execute();
            ArrayList lines = annotateCmd.getAnnotatedLines();

            PlasticAnnotationInfo annotationInfo = new PlasticAnnotationInfo(file, lines);

            PlasticHistoryProvider provider = new PlasticHistoryProvider(mProject);

            // A null history from getHistory is passed on to the annotation unchanged.
            return new PlasticFileAnnotation(mProject, file, annotationInfo,
                    getHistory(file, repSpec), provider.getCurrentRevision(file.getPath()));
        } finally {
            shell.close();
        }
    }

    private List<VcsFileRevision> getHistory(
            @NotNull VirtualFile file,
            @NotNull String repSpec) {
        // Returns null rather than an empty list, both for a missing file and when the query
        // fails.
        if (!file.exists()) {
            return null;
        }

        List<VcsFileRevision> result = new ArrayList<VcsFileRevision>();
        RevisionInfo[] revisions;
        try {
            revisions = QueryCommands.GetHistory(ActionUtils.getCorrectPath(file));
            for (RevisionInfo revision : revisions) {
                result.add(new PlasticFileRevision(repSpec, revision, file));
            }
        }
        catch (PlasticException ex) {
            // A query failure is shown to the user here and does not fail the annotation.
            AbstractVcsHelper.getInstance(mProject).showError(new VcsException(ex),
                    com.evbetro.intellij.i18n.Localization.bind("dialog.title.plastic"));
            return null;
        }
        return result;
    }

    private boolean isUnderVcsControl(PlasticFile file) {
        try {
            // An fstat error counts as not controlled; a controlled file also needs the settings
            // to be present and enabled.
            if (!file.getFstat(mProject).isControlled()) {
                return false;
            }
        }
        catch (VcsException e) {
            return false;
        }

        PlasticSettings settings = PlasticSettings.getSettings(mProject);
        return settings != null && settings.isEnabled();
    }

    private boolean isAddedFile(PlasticFile file) {
        try {
            // An fstat error counts as not added, so annotation goes ahead.
            return file.getFstat(mProject).getStatus() == FStat.STATUS_ADDED;
        }
        catch (VcsException e) {
            return false;
        }
    }

    private boolean shouldSkipAnnotate() {
        synchronized (mLock) {
            if (skipUntilTimestamp == null) {
                return false;
            }

            Date currentTime = new Date();
            // The pause ends once the current time reaches skipUntilTimestamp; the timestamp is
            // never cleared and simply stays in the past.
            return currentTime.before(skipUntilTimestamp);
        }
    }
}
