/*
 * Checks out the files under the selection so that they can be edited. performAction calls
 * collectFiles, which runs under a modal, non-cancellable progress dialog. It expands the
 * selection recursively, drops directories and keeps only files whose fstat allows checkout. The
 * kept files go into the refresh list given by the base class and also form the array passed to
 * CheckoutOperation. isEnabled decides availability separately by probing each selected item's
 * fstat.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.CheckoutOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionEdit extends ActionBaseFile {
    public ActionEdit() {
        mAllowOfflineOperation = true;
    }

    @Override
    protected void performAction(
            @NotNull final VirtualFile[] vFiles, @NotNull final Project project,
            @NotNull final List<VirtualFile> filesToRefresh) throws VcsException {
        // filesToCheckout is built from filesToRefresh, so the checked-out files and the refreshed
        // files are the same; a caller passing a non-empty list would also have its existing
        // entries checked out.
        VirtualFile[] filesToCheckout = collectFiles(vFiles, project, filesToRefresh);

        // When nothing qualifies, an info dialog ends the run and no checkout operation is
        // started.
        if (!checkActionEnabled(filesToCheckout)) {
            MessageManager.showMessageDialog(
                    project,
                    Localization.bind("action.edit.nothingtodo"),
                    Localization.bind("dialog.title.plastic"),
                    Messages.getInformationIcon());
            return;
        }
        CheckoutOperation co = new CheckoutOperation(
                project, filesToCheckout);

        co.executeOrLog(project, true, false);
        // Errors are shown but not thrown, so the base class still refreshes the files and marks
        // the selection dirty.
        if (co.hasErrors()) {
            co.ShowErrorMessages();
        }
    }

    @Override
    protected boolean isEnabled(@NotNull final AnActionEvent event) {
        VirtualFile[] vFiles = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
        if (vFiles == null)
            return false;

        for (VirtualFile vf : vFiles) {
            FStat status;
            // A file whose fstat lookup throws is skipped, so one unreadable item does not disable
            // the action for the rest.
            try {
                PlasticFile pf = PlasticFile.create(vf);
                status = pf.getFstat(event.getProject());
            } catch (Exception ignored) {
                continue;
            }
            if (vf.isDirectory()) {
                // A controlled, non-empty directory enables the action without inspecting its
                // children, so the action can later report that there is nothing to do.
                if (status.isControlled() &&
                        vf.getChildren() != null &&
                        vf.getChildren().length > 0)
                    return true;
            }
            else {
                if (status.allowCheckout())
                    return true;
            }
        }
        return false;
    }

    @NotNull
    private VirtualFile[] collectFiles(
            @NotNull final VirtualFile[] vFiles, @NotNull final Project project,
            @NotNull final List<VirtualFile> filesToRefresh) throws VcsException {
        // Holds VcsExceptions from the Runnable, which cannot throw checked exceptions; the first
        // one is rethrown after the dialog closes.
        final List<VcsException> collectingExceptions =
                new ArrayList<VcsException>();

        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
                                                                              public void run() {
                                                                                  PlasticProgressIndicator.setText(Localization.bind("collecting.items.edit"));

                                                                                  try {
                                                                                      // The fstat cache is rooted at the selection's base
                                                                                      // path and is disabled in finally whether collection
                                                                                      // succeeds or fails.
                                                                                      FStat.enableCache(project,
                                                                                              ActionUtils.getBasePath(vFiles));
                                                                                      VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
                                                                                      // Directories are removed so that only files are
                                                                                      // checked out; if recursion yields a folder and two
                                                                                      // files, of which one allows checkout, the result
                                                                                      // has one element.
                                                                                      filesToPreProcess = ActionUtils.getResourcesWithoutDirectories(
                                                                                              filesToPreProcess);

                                                                                      PlasticFile[] plasticFiles = new PlasticFile[filesToPreProcess.length];

                                                                                      for(int i = 0; i < filesToPreProcess.length; i++) {
                                                                                          plasticFiles[i] = PlasticFile.create(filesToPreProcess[i]);
                                                                                          if(plasticFiles[i].getFstat(project).allowCheckout())
                                                                                              filesToRefresh.add(filesToPreProcess[i]);
                                                                                      }
                                                                                  } catch (VcsException ex) {
                                                                                      collectingExceptions.add(ex);
                                                                                  } finally {
                                                                                      FStat.disableCache();
                                                                                  }

                                                                              }
                                                                          },
                Localization.bind("collecting.items"), false, project);

        if (!collectingExceptions.isEmpty())
            throw collectingExceptions.get(0);

        // Returns an array built from the whole list, so it includes anything the caller had
        // already placed there.
        return filesToRefresh.toArray(new VirtualFile[0]);
    }

    private boolean checkActionEnabled(VirtualFile[] files) {
        // True exactly when at least one file qualified for checkout.
        return !(files.length == 0);
    }
}
