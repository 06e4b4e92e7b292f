/*
 * Answers IDE diff requests for Plastic files. getCurrentRevision runs a revision info command for
 * the file. A checked-out file, whose spec contains "#CO", is compared against its parent
 * revision, which a second command fetches by parent id and repository spec. createFileContent
 * wraps a returned number in a PlasticContentRevision. The three latest-revision queries only show
 * a not-implemented message and return null.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.application.changes.PlasticContentRevision;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.plastic.commands.GetInternalRevisionInfoCommand;
import com.evbetro.plastic.commands.GetParentInternalRevisionInfoCommand;
import com.evbetro.plastic.commontypes.InternalRevisionInfo;
import com.evbetro.plastic.core.PlasticConnectionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.diff.ItemLatestState;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class PlasticDiffProvider implements DiffProvider {
    PlasticDiffProvider(Project project) {
        mProject = project;
    }
    @Nullable
    public VcsRevisionNumber getCurrentRevision(VirtualFile file) {
        // A connection failure is passed to PlasticVcs and ends with null; any other exception
        // also yields null, with no message.
        try {
            GetInternalRevisionInfoCommand revInfoCommand = new GetInternalRevisionInfoCommand(file.getPath());
            revInfoCommand.execute();

            InternalRevisionInfo iRevInfo = revInfoCommand.getInternalRevInfo();

            // A file that is not checked out is compared against its own workspace revision.
            if (!isCheckedOut(iRevInfo.getRevisionSpec())) {
                return new PlasticVcsRevisionNumber(iRevInfo, file.getPath());
            }

            // For a checked-out file, the parent revision is looked up by its id in the same
            // repository.
            GetParentInternalRevisionInfoCommand parentRevCommand =
                    new GetParentInternalRevisionInfoCommand(file.getPath(), iRevInfo.getParentRevId(), iRevInfo.getRepositorySpec());
            parentRevCommand.execute();

            InternalRevisionInfo parentRevisionInfo = parentRevCommand.getInternalRevInfo();

            // Without a parent there is nothing to compare against, so an error dialog is shown
            // and null is returned.
            if (parentRevisionInfo == null) {
                Messages.showErrorDialog(Localization.bind("history.nohistorytoshow", file.getPath()), Localization.bind("compare.revision"));
                return null;
            }
            return new PlasticVcsRevisionNumber(parentRevisionInfo, file.getPath());
        } catch (PlasticConnectionException e) {
            PlasticVcs.getInstance(mProject).onConnectionError(e);
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    @Nullable
    public VcsRevisionNumber getLatestCommittedRevision(VirtualFile vcsRoot) {
        showNotImplemented();
        return null;
    }

    @Nullable
    public ItemLatestState getLastRevision(FilePath filePath) {
        showNotImplemented();
        return null;
    }

    @Nullable
    public ItemLatestState getLastRevision(VirtualFile virtualFile) {
        showNotImplemented();
        return null;
    }

    @Nullable
    public ContentRevision createFileContent(VcsRevisionNumber revisionNumber, VirtualFile selectedFile) {
        // The cast accepts only PlasticVcsRevisionNumber. A null number passes the cast and gives
        // a revision with no number, which then reads local content.
        PlasticVcsRevisionNumber revNumber = (PlasticVcsRevisionNumber)revisionNumber;
        FilePath filePath = VcsUtil.getFilePath(new File(selectedFile.getPath()));
        return new PlasticContentRevision(mProject, filePath, revNumber);
    }

    private boolean isCheckedOut(String revSpec) {
        // Any spec containing "#CO" anywhere counts as checked out.
        return revSpec.contains("#CO");
    }

    private void showNotImplemented() {
        // The dialog is posted with invokeLater, so it opens on the UI thread whichever thread
        // calls this.
        ApplicationManager.getApplication().invokeLater(
                new Runnable() {
                    public void run() {
                        Messages.showMessageDialog(mProject, Localization.bind("exception.text.not.implemented"), Localization.bind("compare.latest"), null);
                    }
                });
    }

    private final Project mProject;
}
