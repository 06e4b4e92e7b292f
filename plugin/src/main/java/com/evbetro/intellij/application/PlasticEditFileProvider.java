/*
 * Checks out files the IDE needs to make writable. editFiles first filters them with cached FStat
 * lookups, clearing the read-only flag on items that need no checkout. It then runs one
 * CheckoutOperation for the remaining files under a modal progress dialog. After success each file
 * is marked dirty for change tracking. When Plastic settings are disabled, each file also has its
 * read-only flag cleared and its Plastic status marked dirty.
 */
package com.evbetro.intellij.application;

import com.evbetro.intellij.actions.utils.ActionUtils;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.CheckoutOperation;
import com.evbetro.intellij.plastic.FStat;
import com.evbetro.intellij.plastic.PlasticFile;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.intellij.plastic.PlasticSettings;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticEditFileProvider  implements EditFileProvider {

    PlasticEditFileProvider(Project project) {
        mProject = project;
    }

    public void editFiles(VirtualFile[] files) throws VcsException {
        VirtualFile[] filesToCheckout = getFilesToCheckout(files);

        // If every file was filtered out, no operation runs and no progress dialog appears.
        if (filesToCheckout.length == 0)
            return;

        runCheckout(filesToCheckout);
    }

    @Override
    public String getRequestText() {
        return Localization.bind("open.files.for.edit");
    }

    private void runCheckout(final VirtualFile[] vFiles) throws VcsException {
        final CheckoutOperation co = new CheckoutOperation(mProject, vFiles);

        // This blocks until the operation ends, and the false argument makes the progress dialog
        // non-cancellable.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                new Runnable() {
                    @Override
                    public void run() {
                        PlasticProgressIndicator.setText(Localization.bind("collecting.items.edit"));
                        co.executeOrLog(mProject, false, false);
                    }
                }, Localization.bind("checkout.operation.title"), false, mProject);

        if (co.hasErrors()) {
            // Only the first error is thrown; any further errors are not reported.
            throw co.getAllErrors().get(0);
        }

        boolean isEnabled = PlasticSettings.getSettings(mProject).isEnabled();

        for (VirtualFile vFile : vFiles) {
            VcsDirtyScopeManager.getInstance(mProject).fileDirty(vFile);
            if (!isEnabled) {
                PlasticVcs.removeReadOnlyAttribute(vFile);
                PlasticFile.setDirty( mProject, vFile);
            }
        }
    }

    @NotNull
    private VirtualFile[] getFilesToCheckout(VirtualFile[] vFiles)
            throws VcsException {
        List<VirtualFile> result = new ArrayList<VirtualFile>();

        try {
            // The FStat cache is enabled for the files' common base path so each lookup can reuse
            // it; the finally block disables it even if a lookup throws.
            FStat.enableCache(mProject, ActionUtils.getBasePath(vFiles));

            for (VirtualFile vFile : vFiles) {
                FStat fStat = PlasticFile.create(vFile).getFstat(mProject);

                // Private, unknown and ignored items need no checkout.
                if (fStat.getStatus() == FStat.STATUS_PRIVATE || fStat.getStatus() == FStat.STATUS_UNKNOWN || fStat.getStatus() == FStat.STATUS_IGNORED || !fStat.allowCheckout()) {
                    // The read-only flag is cleared here, and the file is left out of the result.
                    PlasticVcs.removeReadOnlyAttribute(vFile);
                    continue;
                }

                result.add(vFile);
            }

            return result.toArray(new VirtualFile[0]);
        } finally {
            FStat.disableCache();
        }
    }

    private final Project mProject;
}
