/*
 * Supplies the IDE's file history view for files under Plastic control. A history request first
 * checks that the file is controlled, then queries its revisions through QueryCommands.GetHistory
 * and wraps each one, together with the workspace's repository spec from PlasticManager, in a
 * PlasticFileRevision. The same revision list feeds either a one-shot session from
 * createSessionFor or an appendable session that starts empty and then receives revisions one at a
 * time. Each session works out the current revision from the file's local revision info.
 * Directories get no history, and no extra actions, columns, help id, diff handler or tree view
 * are offered.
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

/**
 * Holds only the project; every lookup of PlasticManager or PlasticVcs is resolved through it on
 * each call.
 */
public class PlasticHistoryProvider implements VcsHistoryProvider {
    private final Project mProject;

    PlasticHistoryProvider(Project project) {
        mProject = project;
    }

    @Override
    public boolean supportsHistoryForDirectories() {
        // History is offered for files only, so directories never reach getRevisions.
        return false;
    }

    @Override
    public AnAction[] getAdditionalActions(Runnable refresher) {
        return new AnAction[0];
    }

    @Override
    public VcsDependentHistoryComponents getUICustomization(
            VcsHistorySession session,
            JComponent forShortcutRegistration) {
        // An empty column array adds nothing beyond the IDE's default history columns.
        return VcsDependentHistoryComponents.createOnlyColumns(new ColumnInfo[] {});
    }

    @Override
    public boolean isDateOmittable() {
        return false;
    }

    @Nullable
    @Override
    public String getHelpId() {
        return null;
    }

    @Nullable
    @Override
    public DiffFromHistoryHandler getHistoryDiffHandler() {
        return null;
    }

    public void reportAppendableHistory(FilePath path,
                                        VcsAppendableHistorySessionPartner partner) {

        // The partner gets an empty session before any query runs, and revisions are then appended
        // in the order getRevisions returns them.
        VcsAbstractHistorySession emptySession = createSession(path, Collections.<VcsFileRevision>emptyList(), null);
        partner.reportCreatedEmptySession(emptySession);

        // The history query and the appends run on the calling thread, which the IDE keeps off
        // the event dispatch thread. A VcsException is shown to the user instead of being
        // propagated.
        try {
            for(VcsFileRevision revision : getRevisions(path)) {
                partner.acceptRevision(revision);
            }
        } catch (VcsException e) {
            // getRevisions builds the whole list before the loop starts, so a failure here leaves
            // the session empty and reports the error under the title "Plastic SCM".
            AbstractVcsHelper helper = AbstractVcsHelper.getInstance(mProject);
            helper.showErrors(Collections.singletonList(e), "Plastic SCM");

        }
    }

    /**
     * Returns one PlasticFileRevision per history entry, in query order, with every entry sharing
     * one repository spec; an uncontrolled file raises a VcsException with a localized message
     * naming the path.
     */
    protected List<VcsFileRevision> getRevisions(FilePath filePath) throws VcsException {
        final String path = filePath.getPath();

        PlasticFile plasticFile = PlasticFile.create(filePath);

        // Checking control state first turns an uncontrolled file into a readable "no history"
        // message instead of a raw query error.
        if(!plasticFile.getFstat(mProject).isControlled()) {
            throw new VcsException(Localization.bind("history.nohistorytoshow", path));
        }

        RevisionInfo[] revisionsInfo = calculateFileRevisions(filePath.getPath());
        List<VcsFileRevision> revisions = new ArrayList<VcsFileRevision>();

        VirtualFile file = filePath.getVirtualFile();
        // Looked up once per call; it is an empty string when the file lies in no known workspace
        // or no spec was recorded for it.
        String repSpec = PlasticManager.getInstance(mProject).getRepositorySpecFor(file);
        
        for(RevisionInfo revInfo : revisionsInfo) {
            revisions.add(new PlasticFileRevision(repSpec, revInfo, file));
        }

        return revisions;
    }

    public boolean canShowHistoryFor(@NotNull VirtualFile virtualFile) {
        // Any VcsException from creating the PlasticFile or checking its state counts as "no
        // history" rather than being passed on.
        try {
            PlasticFile pFile = PlasticFile.create(virtualFile);
            return pFile.isControlled(mProject);
        } catch(VcsException e) {
            return false;
        }
    }

    private RevisionInfo[] calculateFileRevisions(String filePath) throws VcsException {
        try {
            return QueryCommands.GetHistory(filePath);
        } catch(PlasticConnectionException ex) {
            // A connection failure is first reported to PlasticVcs and then rethrown as
            // CancelOperationException with the same message; any other Plastic error becomes a
            // plain VcsException.
            PlasticVcs.getInstance(mProject).onConnectionError(ex);
            throw new CancelOperationException(ex.getMessage());
        } catch (PlasticException ex) {
            throw new VcsException(ex.getMessage());
        }
    }

    /**
     * Runs the same synchronous query as the appendable path, but lets the VcsException reach the
     * caller.
     */
    public VcsHistorySession createSessionFor(final FilePath filePath) throws VcsException {
        List<VcsFileRevision> revisions = getRevisions(filePath);

        return createSession(filePath, revisions, null);
    }

    private VcsAbstractHistorySession createSession(final FilePath filePath,
                                                    final List<VcsFileRevision> revisions,
                                                    @Nullable final VcsRevisionNumber currentRevisionNumber) {
        // Both callers in this class pass null as the current revision except copy, which carries
        // over the value already computed.
        return new VcsAbstractHistorySession(revisions, currentRevisionNumber) {
            @Nullable
            @Override
            public VcsRevisionNumber calcCurrentRevisionNumber() {
                // Derived from the file on disk, not from the revision list, so it reflects the
                // local copy's revision.
                return getCurrentRevision(filePath.getPath());
            }

            @Override
            public VcsHistorySession copy() {
                // The copy keeps the same path, the session's current revision list and its
                // current revision number.
                return createSession(filePath, getRevisionList(), getCurrentRevisionNumber());
            }

            @Override
            public HistoryAsTreeProvider getHistoryAsTreeProvider() {
                return null;
            }

        };
    }



    /**
     * Returns null when the file has no revision info or when any exception is thrown while
     * reading it, so callers see an unknown revision rather than an error.
     */
    VcsRevisionNumber getCurrentRevision(String path) {
        try {
            PlasticFile pFile = PlasticFile.create(new File(path));

            InternalRevisionInfo iRevInfo = pFile.getRevisionInfo();

            // Without revision info there is nothing to build a revision number from.
            if (iRevInfo == null)
                return null;

            InternalRevisionInfo revInfo = pFile.getRevisionInfo();
            return new PlasticVcsRevisionNumber(revInfo, path);
        } catch(Exception e) {
            return null;
        }
    }
}
