/*
 * Supplies the IDE's file-history view for Plastic-controlled files. A history request first
 * checks through fstat that the file is controlled, then asks QueryCommands for its history and
 * wraps each RevisionInfo in a PlasticFileRevision. reportAppendableHistory hands over an empty
 * session first and then streams the revisions into it, while createSessionFor builds the full
 * list before creating the session. Connection failures are passed to PlasticVcs and turned into a
 * CancelOperationException, and other Plastic errors become a VcsException. Each session works out
 * the file's current revision from its workspace revision info, which may be null.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.application.history.PlasticFileRevision;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.CancelOperationException;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.commontypes.RevisionInfo;
import com.evbetro.plastic.core.PlasticConnectionException;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.query.QueryCommands;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.DiffFromHistoryHandler;
import com.intellij.openapi.vcs.history.HistoryAsTreeProvider;
import com.intellij.openapi.vcs.history.VcsAbstractHistorySession;
import com.intellij.openapi.vcs.history.VcsAppendableHistorySessionPartner;
import com.intellij.openapi.vcs.history.VcsDependentHistoryComponents;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.ColumnInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticHistoryProvider implements VcsHistoryProvider {

    /**
     * Project used for fstat lookups, error display and the PlasticVcs instance.
     */
    private final Project mProject;

    public PlasticHistoryProvider(Project project) {
        mProject = project;
    }

    @Override
    public AnAction[] getAdditionalActions(Runnable runnable) {
        // An empty array rather than null, so callers can loop over it with no null check.
        return new AnAction[0];
    }

    @Override
    public boolean isDateOmittable() {
        return false;
    }

    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    public DiffFromHistoryHandler getHistoryDiffHandler() {
        return null;
    }

    @Override
    public VcsDependentHistoryComponents getUICustomization(VcsHistorySession vcsHistorySession, JComponent jComponent) {
        // Adds no extra columns to the history table; the empty array keeps the IDE's default
        // columns.
        return VcsDependentHistoryComponents.createOnlyColumns(new ColumnInfo[0]);
    }

    @Override
    public void reportAppendableHistory(final FilePath path, final VcsAppendableHistorySessionPartner partner) throws VcsException {
        // The session is reported before the query runs, so the partner has a session to append
        // to. The null revision number leaves the current revision to calcCurrentRevisionNumber.
        VcsAbstractHistorySession emptySession = createSession(path, Collections.<VcsFileRevision>emptyList(), null);
        partner.reportCreatedEmptySession(emptySession);

        // The query and every acceptRevision call run on the calling thread, which the IDE keeps
        // off the Swing event thread. A VcsException, such as for an uncontrolled file, is shown
        // to the user instead of being thrown to the caller.
        try {

            for (VcsFileRevision revision : getRevisions(path)) {
                partner.acceptRevision(revision);
            }

        } catch (VcsException e) {
            AbstractVcsHelper.getInstance(mProject).showErrors(
                    Collections.singletonList(e), "Plastic SCM");
        }
    }

    /**
     * Revisions keep the order GetHistory returns them in, and each one is bound to the same
     * virtual file. Throws before any query when the file is not controlled.
     */
    protected List<VcsFileRevision> getRevisions(FilePath filePath) throws VcsException {
        String path = filePath.getPath();
        // The controlled check comes first, so an uncontrolled path gets the localized "no
        // history" message and not an error from the history query.
        if (!PlasticFile.create(filePath).getFstat(mProject).isControlled()) {
            throw new VcsException(Localization.bind("history.nohistorytoshow", path));
        }

        RevisionInfo[] revisionsInfo = calculateFileRevisions(filePath.getPath());

        List<VcsFileRevision> revisions = new ArrayList<VcsFileRevision>();

        for (RevisionInfo revInfo : revisionsInfo) {
            revisions.add(new PlasticFileRevision(revInfo, filePath.getVirtualFile()));
        }

        return revisions;
    }

    @Override
    public boolean canShowHistoryFor(@NotNull VirtualFile virtualFile) {
        try {
            // Any fstat failure is treated as "no history" rather than passed on to the caller.
            return PlasticFile.create(virtualFile).getFstat(mProject).isControlled();
        } catch (VcsException e) {
            return false;
        }
    }

    /**
     * Maps Plastic errors onto the VCS exception types. Connection errors are checked first
     * because the PlasticException catch below would otherwise take them.
     */
    private RevisionInfo[] calculateFileRevisions(String filePath)
            throws VcsException {
        try {
            return QueryCommands.GetHistory(filePath);
        } catch (PlasticConnectionException ex) {
            // PlasticVcs is told about the lost connection before the operation is cancelled.
            PlasticVcs.getInstance(mProject).onConnectionError(ex);
            throw new CancelOperationException(ex.getMessage());
        } catch (PlasticException ex) {
            throw new VcsException(ex.getMessage());
        }
    }

    @Override
    public VcsHistorySession createSessionFor(FilePath filePath) throws VcsException {
        List<VcsFileRevision> revisions = getRevisions(filePath);
        return createSession(filePath, revisions, null);
    }

    /**
     * The session captures filePath, so its current revision can be computed again later for the
     * same path.
     */
    private VcsAbstractHistorySession createSession(final FilePath filePath,
                                                    final List<VcsFileRevision> revisions,
                                                    @Nullable VcsRevisionNumber number) {
        return new VcsAbstractHistorySession(revisions, number) {

            @Nullable
            @Override
            public VcsRevisionNumber calcCurrentRevisionNumber() {
                // Null when the workspace has no revision info for the path or the lookup fails.
                return getCurrentRevision(filePath.getPath());
            }

            @Override
            public VcsHistorySession copy() {
                // The copy reuses this session's revision list and its cached current revision
                // number, so no new query runs.
                return createSession(filePath, getRevisionList(), getCurrentRevisionNumber());
            }

            @Nullable
            @Override
            public HistoryAsTreeProvider getHistoryAsTreeProvider() {
                return null;
            }
        };
    }

    /**
     * Returns null in both failure cases, no revision info and any exception, so callers must
     * accept a null revision number.
     */
    public VcsRevisionNumber getCurrentRevision(String path) {
        try {
            PlasticFile pFile = PlasticFile.create(new File(path));
            InternalRevisionInfo iRevInfo = pFile.getRevisionInfo();

            if (iRevInfo == null) {
                return null;
            }

            InternalRevisionInfo revInfo = pFile.getRevisionInfo();

            return new PlasticVcsRevisionNumber(revInfo, path);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean supportsHistoryForDirectories() {
        return false;
    }

}
