/*
 * Turns IDE file events for a Plastic-controlled project into Plastic operations, and supplies the
 * localized titles and prompts for the add and delete dialogs. Deletion works in two steps:
 * needConfirmDeletion checks each file's status and records private files in privatePathsToDelete,
 * and the delete methods later skip those paths and clear the list. Deletes and moves branch on
 * whether PlasticVcs is enabled. When enabled, the whole list goes through one handler and one
 * execute call. Otherwise each file gets its own handler, and directories are reported as errors
 * instead of being processed.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.ActionAdd;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsVFSListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlasticVFSListener extends VcsVFSListener {

    /**
     * Filled by needConfirmDeletion with files whose status is private. Both delete methods skip
     * these paths and clear the list in a finally block, so entries do not carry over to a later
     * deletion batch. The contains check depends on File equality, which compares abstract paths.
     */
    private List<File> privatePathsToDelete = new ArrayList<File>();

    PlasticVFSListener(Project project) {
        super(project, PlasticVcs.getInstance(project));
    }

    @NotNull @Override
    protected String getAddTitle() {
        return Localization.bind("add.title");
    }

    @NotNull @Override
    protected String getSingleFileAddTitle() {
        return Localization.bind("add.single.file.title");
    }

    @NotNull @Override
    protected String getSingleFileAddPromptTemplate() {
        return Localization.bind("add.single.file.template");
    }

    @Override
    protected void performAdding(Collection<VirtualFile> virtualFiles,
                                 @NotNull Map<VirtualFile, VirtualFile> copyMap) {
        // When Plastic is not enabled, this pauses 500 ms before handing the files to ActionAdd.
        // copyMap is not used here.
        waitInOfflineMode(myProject);

        ActionAdd addHandler = new ActionAdd();
        addHandler.processFiles(myProject, virtualFiles.toArray(new VirtualFile[0]));
    }

    @NotNull @Override
    protected String getDeleteTitle() {
        return Localization.bind("delete.title");
    }

    @Override
    protected String getSingleFileDeleteTitle() {
        return Localization.bind("delete.single.file.title");
    }

    @Override protected String getSingleFileDeletePromptTemplate() {
        return Localization.bind("delete.single.file.template");
    }

    @NotNull @Override
    protected VcsDeleteType needConfirmDeletion(VirtualFile virtualFile) {
        // A directory is dropped silently without querying its status only while Plastic is
        // disabled. When Plastic is enabled, a directory is checked like any file.
        if (virtualFile.isDirectory()) {
            if (!PlasticVcs.getInstance(myProject).isEnabled()) {
                return VcsDeleteType.SILENT;
            }
        }

        PlasticFile plasticFile = PlasticFile.create(virtualFile);
        try {
            FStat fstat = plasticFile.getFstat(myProject);
            // Confirmation is asked only for a non-private file under a Plastic path. Every other
            // case falls through and is recorded for skipping. For example, a private file is
            // added to privatePathsToDelete and then returns SILENT.
            if (!fstat.isPrivate() &&
                    PlasticVcs.isUnderPlastic(virtualFile.getPath())) {
                return VcsDeleteType.CONFIRM;
            }

            privatePathsToDelete.add(new File(virtualFile.getPath()));
        } catch(Exception ex) {
            // If the status lookup throws, the file is IGNOREd and is not recorded in
            // privatePathsToDelete.
            return VcsDeleteType.IGNORE;
        }

        return VcsDeleteType.SILENT;
    }

    @Override
    protected void performDeletion(@NotNull List<FilePath> deletedFiles) {
        if (PlasticVcs.getInstance(myProject).isEnabled()) {
            executeBlockDelete(deletedFiles);
            return;
        }

        executeSingleDeleteOperations(deletedFiles);
    }

    @Override
    protected void performMoveRename(@NotNull List<MovedFileInfo> movedFiles) {
        if (PlasticVcs.getInstance(myProject).isEnabled()) {
            executeBlockMove(movedFiles);
            return;
        }

        executeSingleMoveOperations(movedFiles);
    }

    @Override
    protected boolean isDirectoryVersioningSupported() {
        return true;
    }

    private void executeBlockDelete(List<FilePath> deletedFiles) {
        DeleteHandler deleteHandler = new DeleteHandler(myProject);
        for (final FilePath filePath : deletedFiles) {
            // Private files are not versioned, so they are never passed to the delete handler.
            if (privatePathsToDelete.contains(filePath.getIOFile())) {
                continue;
            }

            deleteHandler.processFile(filePath.getIOFile());
        }

        try {
            // A single execute call covers every collected file, so one failure shows one error
            // dialog for the whole batch. The list is cleared even when execute throws.
            deleteHandler.execute();
        } catch (VcsException ex) {
            AbstractVcsHelper.getInstance(myProject).showError(ex,
                    Localization.bind("dialog.title.plastic"));
        } finally {
            privatePathsToDelete.clear();
        }
    }

    private void executeSingleDeleteOperations(List<FilePath> deletedFiles) {
        List<VcsException> errors = new ArrayList<VcsException>();

        try {
            for (final FilePath filePath : deletedFiles) {
                if (privatePathsToDelete.contains(filePath.getIOFile())) {
                    continue;
                }

                // Directories cannot be deleted in offline mode. They are collected into errors
                // and reported together after the loop.
                if (filePath.isDirectory()) {
                    errors.add(new VcsException(Localization.bind(
                            "delete.directories.offline")));
                    continue;
                }

                DeleteHandler deleteHandler = new DeleteHandler(myProject);
                deleteHandler.processFile(filePath.getIOFile());

                // A failure here is shown immediately in its own dialog rather than added to
                // errors, so the remaining files are still processed.
                try {
                    deleteHandler.execute();
                } catch (VcsException ex) {
                    AbstractVcsHelper.getInstance(myProject).showError(ex,
                            Localization.bind("dialog.title.plastic"));
                }
            }

            if (errors.size() > 0) {
                // These errors use a literal dialog title, while the per-file errors use the
                // localized one.
                AbstractVcsHelper.getInstance(myProject).showErrors(errors, "Plastic SCM");
            }
        } finally {
            privatePathsToDelete.clear();
        }
    }

    private void executeBlockMove(List<MovedFileInfo> movedFiles) {
        MoveRenameHandler moveRenameHandler = new MoveRenameHandler(myProject);

        for (MovedFileInfo mf : movedFiles) {
            final File oldFile = new File(mf.myOldPath);
            final File newFile = new File(mf.myNewPath);
            // The handler gets the old file, the new parent directory and the new name. For
            // example, moving /a/x.txt to /b/y.txt passes /b and y.txt.
            moveRenameHandler.onFileRenamedOrMoved(oldFile, newFile.getParent(), newFile.getName());
        }
        try {
            moveRenameHandler.execute();
        } catch (VcsException ex) {
            AbstractVcsHelper.getInstance(myProject).showError(ex,
                    Localization.bind("dialog.title.plastic"));
        }
    }

    private void executeSingleMoveOperations(List<MovedFileInfo> movedFiles) {
        List<VcsException> errors = new ArrayList<VcsException>();
        for (MovedFileInfo mf : movedFiles) {
            VirtualFile newVirtualFile = VcsUtil.getVirtualFile(mf.myNewPath);
            // A destination path with no VirtualFile is skipped without reporting an error.
            if (newVirtualFile == null) {
                continue;
            }

            if (newVirtualFile.isDirectory()) {
                errors.add(new VcsException("Rename or move directories is not supported" +
                        " in offline mode. Please, undo this change and try it again when" +
                        " connect to the Plastic SCM server"));
                continue;
            }

            final File oldFile = new File(mf.myOldPath);
            final File newFile = new File(mf.myNewPath);

            MoveRenameHandler moveRenameHandler = new MoveRenameHandler(myProject);
            moveRenameHandler.onFileRenamedOrMoved(oldFile, newFile.getParent(), newFile.getName());

            try {
                // Unlike executeSingleDeleteOperations, failures here are collected and shown
                // together in one dialog after the loop.
                moveRenameHandler.execute();
            } catch (VcsException ex) {
                errors.add(ex);
            }
        }

        if (errors.size() > 0) {
            AbstractVcsHelper.getInstance(myProject).showErrors(errors,
                    Localization.bind("dialog.title.plastic"));
        }
    }

    /**
     * Pauses briefly when the Plastic integration is not enabled.
     */
    private void waitInOfflineMode (Project project) {
        if (PlasticVcs.getInstance(project).isEnabled()) {
            return;
        }

        try {
            // An interruption ends the pause early and is otherwise ignored.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }
}
