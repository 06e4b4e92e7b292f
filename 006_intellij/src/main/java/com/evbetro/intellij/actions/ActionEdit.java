/*
 * Checks out selected files for editing. Under a synchronous, non-cancellable progress task with
 * the FStat cache enabled, the selection is expanded recursively and directories are dropped. Each
 * remaining file whose status allows checkout is appended to the caller's refresh list, which also
 * becomes the checkout list. An empty list produces an info dialog; otherwise a CheckoutOperation
 * runs and any errors are shown. refreshStatuses is inherited, so the original selection is marked
 * dirty afterwards.
 */
package com.evbetro.intellij.actions;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.CheckoutOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.actions.VcsContext;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionEdit extends ActionBaseFile {
    public ActionEdit(){
        mAllowOfflineOperation = true;
    }

    @Override
    protected void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project, @NotNull List<VirtualFile> filesToRefresh)
            throws VcsException {
        // filesToRefresh doubles as the collection output, so the base class refreshes exactly the
        // files being checked out; it arrives empty because doProcessFiles creates it fresh.
        VirtualFile[] filesToCheckout = collectFiles(vFiles, project, filesToRefresh);
        if(!checkActionEnabled(filesToCheckout)){
            MessageManager.showMessageDialog(project,
                    Localization.bind("action.edit.nothingtodo"),
                    Localization.bind("dialog.title.plastic"),
                    Messages.getInformationIcon());
            return;
        }

        CheckoutOperation co = new CheckoutOperation(project, filesToCheckout);
        co.executeOrLog(project, true, false);
        // Errors are shown but the method still returns normally, so the base class goes on to
        // refresh files and statuses.
        if (co.hasErrors()) {
            co.ShowErrorMessages();
        }
    }

    @Override
    protected boolean isEnabled(@NotNull VcsContext context) {
        // Enabled by the first item that qualifies: a controlled directory with at least one
        // child, or a file whose status allows checkout; items whose status lookup throws are
        // skipped.
        for(VirtualFile vf : context.getSelectedFiles()){
            FStat status;
            try {
                PlasticFile pf = PlasticFile.create(vf);
                status = pf.getFstat(context.getProject());
            } catch (Exception e) {
                continue;
            }

            // A directory's children are not themselves checked for checkout here; having any
            // child is enough.
            if(vf.isDirectory()){
                if(status.isControlled() &&
                   vf.getChildren() != null &&
                   vf.getChildren().length > 0) {
                    return true;
                }
            } else {
                if (status.allowCheckout()){
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    private VirtualFile[] collectFiles(@NotNull final VirtualFile[] vFiles, @NotNull final Project project, @NotNull final List<VirtualFile> filesToRefresh)
            throws VcsException {
        // Carries the checked VcsException out of the Runnable; only the first is rethrown after
        // the task returns.
        List<VcsException> collectingExceptions = new ArrayList<VcsException>();
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
            @Override
            public void run() {
                PlasticProgressIndicator.setText(Localization.bind("collecting.items.edit"));

                try {
                    // The cache root comes from getBasePath of the selection, and the finally
                    // block disables the cache even after an exception.
                    FStat.enableCache(project, ActionUtils.getBasePath(vFiles));

                    VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
                    // Directories are dropped after expansion, so only files reach the status
                    // check and the checkout.
                    filesToPreProcess = ActionUtils.getResourcesWithoutDirectories(filesToPreProcess);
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
        }, Localization.bind("collecting.items"), false, project);

        if(collectingExceptions.size() > 0)
            throw collectingExceptions.get(0);

        return filesToRefresh.toArray(new VirtualFile[0]);
    }

    /**
     * Returns true for any non-empty array; an empty one triggers the nothing-to-do dialog.
     */
    private boolean checkActionEnabled(VirtualFile[] files){
        if(files.length == 0)
            return false;

        return true;
    }
}
