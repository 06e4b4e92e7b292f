/*
 * Runs a checkout in two phases. A modal wizard with repository, workspace and summary steps
 * collects the user's choices into the shared CheckoutFromVcsConfiguration. An UpdateOperation
 * then fetches files into the chosen workspace's client path while a blocking progress dialog is
 * shown. If the update collects errors, they are shown and the flow stops; items skipped because
 * of local changes produce a warning instead. After that the checked-out directory is refreshed
 * asynchronously, and only when the refresh ends is the IDE listener told which directory was
 * checked out.
 */
package com.evbetro.intellij.actions.checkoutfromvcs;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UpdateOperation;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticCheckoutProvider implements CheckoutProvider {
    /**
     * Any exception while building or showing the wizard ends in an error dialog. A cancelled
     * wizard returns silently, so the listener is never notified.
     */
    public void doCheckout(@NotNull final Project project, final Listener listener) {
        try {
            PlasticVcs.getInstance(project);

            CheckoutWizard checkoutWizard = new CheckoutWizard(project);

            checkoutWizard.addStep(new SelectRepositoryStep(project));
            checkoutWizard.addStep(new SelectWorkspaceStep(project));
            checkoutWizard.addStep(new SummaryStep(project));

            // Steps are added before init so the wizard is built with all three of them.
            checkoutWizard.init();
            checkoutWizard.show();

            if (!checkoutWizard.isOK())
                return;
        } catch (Exception ex) {
            Messages.showErrorDialog(
                    Localization.bind("error.cant.checkout", ex.getMessage()),
                    "Plastic SCM");
            return;
        }

        // Reached only when the user closed the wizard with OK.
        doCheckoutWithProgress(project, listener);
    }

    public String getVcsName() {
        return "_PlasticSCM";
    }

    private void doCheckoutWithProgress(final Project project, final Listener listener) {
        try {
            // The client path stored by the wizard steps is both the update target and the
            // directory later reported to the listener.
            final String directoryToCheckout = CheckoutFromVcsConfiguration
                    .getInstance().getWorkspaceInfo().getClientPath();
            final UpdateOperation updateOperation = new UpdateOperation(project,
                    new VirtualFile[]{VcsUtil.getVirtualFile(directoryToCheckout)});

            // Blocks the caller until execute returns. The false argument makes the progress
            // dialog non-cancellable.
            ProgressManager.getInstance().runProcessWithProgressSynchronously(
                    new Runnable() {
                        public void run() {
                            PlasticProgressIndicator.setText(Localization.bind("getting.files.vcs"));
                            PlasticProgressIndicator.setText2(Localization.bind("operation.several.minutes"));
                            updateOperation.execute();
                        }
                    },
                    Localization.bind("co.vcs.title"), false, project);

            // A single collected error aborts the flow before warnings, refresh or listener
            // notification.
            List<VcsException> exceptions = updateOperation.getAllErrors();
            if (exceptions.size() > 0) {
                showErrors(exceptions);
                return;
            }

            showWarnings(updateOperation.getUpdateResult());

            refreshFileSystem(project, listener, directoryToCheckout);
        } catch (Exception ex) {
            Messages.showErrorDialog(
                    Localization.bind("error.checkingout.from.vcs", ex.getMessage()),
                    "Plastic SCM");
        }
    }

    /**
     * Messages are appended right after the header, one per exception, in list order.
     */
    private void showErrors(List<VcsException> exceptions) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("The following errors occurred checking out from version control\n\n");

        for (VcsException ex : exceptions) {
            buffer.append(ex.getMessage());
        }

        Messages.showErrorDialog(buffer.toString(), "Plastic SCM");
    }

    /**
     * Stays silent when there is no result or no skipped item. More than 20 skipped items give
     * only a count, so 21 gives "21 items were not updated...". From 1 to 20 items are listed by
     * path.
     */
    private void showWarnings(UpdateResult updateResult) {
        if (updateResult == null)
            return;

        if (updateResult.getNotUpdatedItems() == null)
            return;

        if (updateResult.getNotUpdatedItems().length == 0)
            return;

        if (updateResult.getNotUpdatedItems().length > 20) {
            Messages.showWarningDialog(
                    updateResult.getNotUpdatedItems().length
                            + " items were not updated, because they are "
                            + "changed on disk out of Plastic SCM control. Please update "
                            + "forced your workspace.", "Plastic SCM");
            return;
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append("The following items was not updated because they are changed on disk "
                        + "out of Plastic SCM control. You can update forced that items to fix "
                        + "the problem.\n\n");

        for (File file : updateResult.getNotUpdatedItems()) {
            buffer.append(file);
        }

        Messages.showWarningDialog(buffer.toString(), "Plastic SCM");
    }

    /**
     * If the path has no virtual file, the listener is notified at once. Otherwise a recursive
     * asynchronous refresh runs first, and its callback moves to the event dispatch thread through
     * invokeLater before notifying.
     */
    private void refreshFileSystem(final Project project,
                                   final Listener listener,
                                   final String checkedoutPath) {
        VirtualFile vf = VcsUtil.getVirtualFile(checkedoutPath);

        if (vf == null) {
            notifyCheckoutComplete(project, listener, checkedoutPath);
            return;
        }

        vf.refresh(true, true,
                new Runnable() {
                    public void run() {

                        ApplicationManager.getApplication().invokeLater(new Runnable() {

                            public void run() {
                                notifyCheckoutComplete(project, listener, checkedoutPath);
                            }
                        });
                    }
                });
    }

    /**
     * A null listener means no one is waiting for the result. The directory is reported together
     * with the key method from PlasticVcs, and only then is completion signalled.
     */
    private void notifyCheckoutComplete(Project project,
                                        Listener listener,
                                        String checkedoutPath) {
        if (listener == null)
            return;

        listener.directoryCheckedOut(new File(checkedoutPath),
                PlasticVcs.getInstance(project).getKeyInstanceMethod());
        listener.checkoutCompleted();
    }
}
