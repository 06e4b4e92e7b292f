/*
 * Builds line annotations for IntelliJ by running a Plastic SCM annotate command on a workspace
 * file, then joining its lines with the file's history and current revision. Annotating from a
 * given revision is refused with a warning. annotate(file) checks VCS control, the skip window and
 * the workspace, then retries doAnnotate. On failure it shows an error and returns an empty
 * annotation. mLock guards the failure count and skip-until time that calls share.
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
    @NotNull
    @Override
    public FileAnnotation annotate(@NotNull VirtualFile file, final VcsFileRevision revision) throws VcsException {
        // Every call throws, but as a warning, so the IDE treats the refusal as non-fatal.
        VcsException ex = new VcsException("Plastic SCM does not support annotations from a revision");
        ex.setIsWarning(true);
        throw ex;
    }

    @Override
    public boolean isAnnotationValid(@NotNull VcsFileRevision rev) {
        return true;
    }

    public PlasticAnnotationProvider(Project project) {
        mProject = project;
    }

    @NotNull
    @Override
    public FileAnnotation annotate(@NotNull VirtualFile file) throws VcsException {
        // An annotation built with null info, history and revision stands for "nothing to show",
        // so skipping or non-versioned files never raise errors.
        if (!isUnderVcsControl(file) || shouldSkipAnnotate())
            return new PlasticFileAnnotation(mProject, file, null, null, null);

        WorkspaceInfo wkInfo = PlasticManager.getInstance(mProject).getWorkspaceForVirtualFile(file);
        if (wkInfo == null)
            return new PlasticFileAnnotation(mProject, file, null, null, null);

        final int maxRetries = 3;
        VcsException exception = null;

        // Up to three tries; the first success returns at once, and only the last failure's
        // message is kept for the error shown below.
        for (int i = 0; i < maxRetries; ++i) {
            try {
                return doAnnotate(file, wkInfo);
            } catch (PlasticException | IOException e) {
                //TODO localize
                exception = new VcsException(Localization.bind("error.encountered", String.format("Unable to load annotations for file '%s': %s", file.getPath(), e.getMessage())));
            }
        }

        // After repeated failures, stop annotating for a while
        synchronized (mLock) {
            // Counts calls whose three tries all failed. On the fifth such call the count resets
            // to 0 and annotation is skipped for 5 * 60 * 1000 = 300000 ms from now.
            ++failedAttempts;
            if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
                failedAttempts = 0;
                skipUntilTimestamp = new Date(new Date().getTime() + SKIP_ANNOTATE_MINUTES * 60 * 1000);
            }
        }

        ArrayList<VcsException> errors = new ArrayList<>();
        errors.add(exception);
        AbstractVcsHelper.getInstance(mProject).showErrors(errors, "Plastic SCM");
        return new PlasticFileAnnotation(mProject, file, null, null, null);
    }

    /**
     * True only while a skip window is set and the current time is still before its end; once
     * past, annotation resumes without clearing the timestamp.
     */
    private boolean shouldSkipAnnotate() {
        synchronized (mLock) {
            if (skipUntilTimestamp == null)
                return false;
            return new Date().before(skipUntilTimestamp);
        }
    }

    private FileAnnotation doAnnotate(@NotNull VirtualFile file, @NotNull WorkspaceInfo wkInfo) throws PlasticException, IOException {
        AnnotateCommand annotateCmd = new AnnotateCommand(wkInfo, file.getPath());
        // The shell is closed in the finally block, so it is released whether the command succeeds
        // or throws.
        PlasticEphemeralShell shell = PlasticEphemeralShell.build();
        try {
            annotateCmd.execute();
            ArrayList lines = annotateCmd.getAnnotatedLines();
            PlasticAnnotationInfo annotationInfo = new PlasticAnnotationInfo(file, lines);
            PlasticHistoryProvider provider = new PlasticHistoryProvider(mProject);
            // The history comes from getHistory and may be null if the history query failed, while
            // the current revision comes from a fresh PlasticHistoryProvider.
            return new PlasticFileAnnotation(
                    mProject, file, annotationInfo, getHistory(file),
                    provider.getCurrentRevision(file.getPath(), null));
        } finally {
            shell.close();
        }
    }

    /**
     * Wraps each RevisionInfo from the history query as a PlasticFileRevision for this file. On a
     * PlasticException it shows the error and returns null rather than an empty list.
     */
    private List<VcsFileRevision> getHistory(@NotNull VirtualFile file) {
        List<VcsFileRevision> result = new ArrayList<>();

        try {
            RevisionInfo[] revisions = QueryCommands.GetHistory(ActionUtils.getCorrectPath(file));

            for (RevisionInfo revision : revisions) {
                result.add(new PlasticFileRevision(revision, file));
            }

            return result;
        } catch (PlasticException ex) {
            AbstractVcsHelper.getInstance(mProject).showError(new VcsException(ex), "Plastic SCM");
            return null;
        }
    }

    /**
     * False when the file's status disallows VCS operations, when reading that status throws, or
     * when the project's Plastic settings are missing or disabled.
     */
    private boolean isUnderVcsControl(VirtualFile virtualFile) {
        PlasticFile plasticFile = PlasticFile.create(virtualFile);
        try
        {
            FStat stat = plasticFile.getFstat(mProject);

            if (!stat.allowVcsOperation())
                return false;
        }
        catch (com.intellij.openapi.vcs.VcsException ex)
        {
            return false;
        }

        PlasticSettings settings = PlasticSettings.getSettings(mProject);
        if (settings == null || !settings.isEnabled())
            return false;

        return true;
    }

    private final Project mProject;
    private int failedAttempts = 0;
    private Date skipUntilTimestamp = null;
    private final Object mLock = new Object();

    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final int SKIP_ANNOTATE_MINUTES = 5;
    private static final int MAX_ERRORS_SECONDS = 30;
}
