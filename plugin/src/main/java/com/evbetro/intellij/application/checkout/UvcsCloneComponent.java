/*
 * Drives a three-page clone wizard for a Plastic SCM checkout: pick a repository and a branch or
 * label, pick a workspace, review a summary, then switch the workspace and update it. The pages
 * are cards in one CardLayout panel, and the later steps are built from the earlier steps'
 * contexts, so earlier choices flow forward. Back and Next move between cards, and only Next
 * validates. After each move the buttons and the dialog's OK action are recomputed from which card
 * is visible. OK is enabled only on the summary card, and doClone then runs a blocking switch, a
 * blocking update with result dialogs, and an asynchronous file refresh before notifying the
 * checkout listener.
 */
package com.evbetro.intellij.application.checkout;

import com.evbetro.intellij.application.PlasticVcs;
import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.operations.UpdateOperation;
import com.evbetro.intellij.plastic.PlasticProgressIndicator;
import com.evbetro.plastic.commands.SwitchToBranchCommand;
import com.evbetro.plastic.commontypes.BranchInfo;
import com.evbetro.plastic.commontypes.LabelInfo;
import com.evbetro.plastic.commontypes.UpdateResult;
import com.evbetro.plastic.commontypes.WorkspaceInfo;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard position is read from the card panel itself: whichever card is visible decides
 * validation, button states and OK enablement, so no separate page index is kept.
 */
public class UvcsCloneComponent implements VcsCloneComponent {
    private final Project project;

    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JPanel cardPanel = new JPanel(new CardLayout());
    private final JButton nextButton = new JButton(Localization.bind("button.text.next"));
    private final JButton backButton = new JButton(Localization.bind("button.text.back"));

    // Hooks.
    private final ActionListener backButtonListener;
    /**
     * Both listeners are kept in fields so dispose can detach exactly the instances that were
     * added.
     */
    private final ActionListener nextButtonListener;

    private final CloneStep<SelectRepositoryStep.Context> step1;
    private final CloneStep<SelectWorkspaceStep.Context> step2;
    private final CloneStep<SummaryStep.Context> step3;

    public UvcsCloneComponent(
            Project project,
            ModalityState modalityState,
            VcsCloneDialogComponentStateListener listener) {
        this.project = project;

        // Construction order matters: step2 takes step1's context and step3 takes both, so each
        // must exist before the step that reads it.
        step1 = new SelectRepositoryStep(project);
        step2 = new SelectWorkspaceStep(project, step1.getContext());
        step3 = new SummaryStep(step1.getContext(), step2.getContext());

        // The indices fix the order Back and Next walk through, and card 0 is the one getView
        // rewinds to.
        cardPanel.add(step1.getComponent(), 0);
        cardPanel.add(step2.getComponent(), 1);
        cardPanel.add(step3.getComponent(), 2);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 4));
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);

        backButtonListener = (ActionEvent e) -> showPreviousStep(listener);
        backButton.addActionListener(backButtonListener);

        nextButtonListener = (ActionEvent e) -> showNextStep(listener);
        nextButton.addActionListener(nextButtonListener);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 6));
        mainPanel.add(cardPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // CardLayout shows only the first added card, so here Back starts disabled and Next
        // enabled.
        updateNavigationButtonsStatus(
                step1.getComponent().isVisible(),
                step3.getComponent().isVisible());

        // The OK action starts disabled; the call is queued on the event thread instead of being
        // made during construction.
        SwingUtilities.invokeLater(() -> {
            listener.onOkActionEnabled(false);
        });
    }

    @Override
    public void doClone(@NotNull CheckoutProvider.Listener listener) {
        doCheckoutWithProgress(listener);
    }

    @NotNull
    @Override
    public List<ValidationInfo> doValidateAll() {
        // The dialog only needs to know whether to block OK, so one entry with an empty message
        // stands for "not on the summary page"; real messages come from the dialogs of
        // doValidateCurrentStep.
        List<ValidationInfo> errors = new ArrayList<>();
        if (!isOkEnabled()) {
            errors.add(new ValidationInfo(""));
        }

        return errors;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @NotNull
    @Override
    public JComponent getView() {
        CardLayout cl = (CardLayout) (cardPanel.getLayout());

        // Each request for the view rewinds the wizard to the repository step, buttons included.
        cl.first(cardPanel);
        updateNavigationButtonsStatus(
                step1.getComponent().isVisible(),
                step3.getComponent().isVisible());

        return mainPanel;
    }

    @Override
    public boolean isOkEnabled() {
        // Only the current card is visible in a CardLayout, so this is true exactly on the summary
        // page.
        return step3.getComponent().isVisible();
    }

    public void dispose() {
        // Detaching the stored listeners releases the lambdas, which hold this component and the
        // dialog listener.
        backButton.removeActionListener(backButtonListener);
        nextButton.removeActionListener(nextButtonListener);
    }

    private void showPreviousStep(VcsCloneDialogComponentStateListener dialogStateListener) {
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        // Back is disabled on the first card, so previous never wraps from the repository page
        // around to the summary page.
        cl.previous(cardPanel);

        updateNavigationButtonsStatus(
                step1.getComponent().isVisible(),
                step3.getComponent().isVisible());

        // OK follows the page: stepping back from the summary disables it again.
        dialogStateListener.onOkActionEnabled(isOkEnabled());
    }

    private void showNextStep(VcsCloneDialogComponentStateListener dialogStateListener) {
        // Validation gates only forward moves; a page that fails stays shown, and all its errors
        // appear in one dialog.
        if (!doValidateCurrentStep()) {
            return;
        }

        CardLayout cl = (CardLayout) cardPanel.getLayout();
        // Next is disabled on the summary card, so next never wraps back to the repository page.
        cl.next(cardPanel);

        updateNavigationButtonsStatus(
                step1.getComponent().isVisible(),
                step3.getComponent().isVisible());

        dialogStateListener.onOkActionEnabled(isOkEnabled());
    }

    private boolean doValidateCurrentStep() {
        List<VcsException> errors = new ArrayList<>();

        // Only the visible page is checked. On the repository page, with no repository and neither
        // a branch nor a label chosen, both messages are collected and shown together.
        if (step1.getComponent().isVisible()) {
            if (step1.getContext().repository().get() == null) {
                errors.add(new VcsException(Localization.bind("error.no.repo.selected")));
            }

            // Either a branch or a label satisfies this check, and having both set passes too.
            if (step1.getContext().branch().get() == null
                    && step1.getContext().label().get() == null) {
                errors.add(new VcsException(Localization.bind("error.no.vcstarget.selected")));
            }
        }

        if (step2.getComponent().isVisible()) {
            if (step2.getContext().workspace().get() == null) {
                errors.add(new VcsException(Localization.bind("error.no.wk.selected")));
            }
        }

        if (!errors.isEmpty()) {
            showErrors(errors, "");
        }

        return errors.isEmpty();
    }

    private void updateNavigationButtonsStatus(boolean isFirstStepVisible, boolean isLastStepVisible) {
        // Example: on the middle card both flags are false, so both buttons are enabled.
        backButton.setEnabled(!isFirstStepVisible);
        nextButton.setEnabled(!isLastStepVisible);
    }

    private void doCheckoutWithProgress(@NotNull CheckoutProvider.Listener listener) {
        // The workspace is switched before the update runs. With neither a branch nor a label
        // selected, the switch is skipped. A switch error is shown in a dialog and the update
        // still runs.
        switchToBranch(
                project,
                step2.getContext().workspace().get(),
                step1.getContext().branch().get(),
                step1.getContext().label().get());

        UpdateOperation updateOperation;
        String directoryToCheckout;

        try {
            // With no workspace selected this line throws a NullPointerException, which the catch
            // below reports in the checkout error dialog.
            directoryToCheckout = step2.getContext().workspace().get().getClientPath();
            updateOperation = new UpdateOperation(
                    project,
                    new VirtualFile[]{VcsUtil.getVirtualFile(directoryToCheckout)});

            // The update runs on a background thread under a progress dialog that cannot be
            // cancelled, and the call returns only after it has finished, so its errors and result
            // can be read right after.
            ProgressManager.getInstance().runProcessWithProgressSynchronously(
                    () -> {
                        PlasticProgressIndicator.setText(Localization.bind("getting.files.vcs"));
                        PlasticProgressIndicator.setText2(Localization.bind("operation.several.minutes"));

                        updateOperation.execute();
                    },
                    Localization.bind("co.vcs.title"),
                    false,
                    project);

            List<VcsException> exceptions = updateOperation.getAllErrors();
            // On update errors the warnings, the refresh and the listener notification are all
            // skipped, so the listener is never told the checkout completed.
            if (!exceptions.isEmpty()) {
                showErrors(exceptions, "The following errors occurred checking out from version control");
                return;
            }

            showWarnings(updateOperation.getUpdateResult());

            // Reached only after an update with no errors; the listener is notified from inside
            // refreshFileSystem.
            refreshFileSystem(listener, directoryToCheckout);
        } catch (Exception ex) {
            Messages.showErrorDialog(
                    Localization.bind("error.checkingout.from.vcs", ex.getMessage()),
                    "Plastic SCM");
        }
    }

    private void showErrors(List<VcsException> exceptions, String header) {
        StringBuilder buffer = new StringBuilder();

        // A null or empty header, as passed by doValidateCurrentStep, leaves only the messages.
        if (header != null && !header.isEmpty()) {
            buffer.append(header).append("\n\n");
        }

        for (VcsException ex : exceptions) {
            buffer.append(ex.getMessage());
        }

        Messages.showErrorDialog(
                buffer.toString(),
                "Plastic SCM");
    }

    private void showWarnings(UpdateResult updateResult) {
        // A missing result, a missing list or an empty list of skipped items each return without
        // any dialog.
        if (updateResult == null) {
            return;
        }

        if (updateResult.getNotUpdatedItems() == null) {
            return;
        }

        if (updateResult.getNotUpdatedItems().length == 0) {
            return;
        }

        // Example: 21 skipped items give a single message with the count, while 20 or fewer are
        // listed file by file below.
        if (updateResult.getNotUpdatedItems().length > 20) {
            Messages.showWarningDialog(
                    updateResult.getNotUpdatedItems().length
                            + " items were not updated, because they are changed on disk out of Plastic SCM "
                            + "control. Please update forced your workspace.",
                    "Plastic SCM");
            return;
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(
                "The following items was not updated because they are changed on disk out of Plastic SCM "
                        + "control. You can update forced that items to fix the problem.\n\n");

        for (File file : updateResult.getNotUpdatedItems()) {
            buffer.append(file);
        }

        Messages.showWarningDialog(
                buffer.toString(),
                "Plastic SCM");
    }

    private void refreshFileSystem(@NotNull CheckoutProvider.Listener listener, String checkedOutPath) {
        // If the path has no VirtualFile, the listener is notified at once without a refresh.
        VirtualFile vf = VcsUtil.getVirtualFile(checkedOutPath);

        if (vf == null) {
            notifyCheckoutComplete(listener, checkedOutPath);
            return;
        }

        // The refresh is asynchronous and recursive. Its completion callback posts the
        // notification to the event thread, so the listener hears of the checkout only after the
        // refresh has finished.
        vf.refresh(
                true,
                true,
                () -> ApplicationManager.getApplication().invokeLater(
                        () -> notifyCheckoutComplete(listener, checkedOutPath)));
    }

    private void notifyCheckoutComplete(@NotNull CheckoutProvider.Listener listener, String checkedOutPath) {
        // The workspace client path is reported as the checked-out directory together with the
        // plugin's VCS key, and checkoutCompleted is sent after it.
        listener.directoryCheckedOut(
                new File(checkedOutPath),
                PlasticVcs.getInstance(project).getKeyInstanceMethod());

        listener.checkoutCompleted();
    }

    private void switchToBranch(
            Project project,
            WorkspaceInfo wkInfo,
            BranchInfo brInfo,
            LabelInfo lbInfo) {
        // A branch or a label and a workspace are required. The one not selected is null and is
        // still wrapped in its array.
        if (((brInfo == null) && (lbInfo == null)) || (wkInfo == null)) {
            return;
        }

        // The switch runs to completion under a progress dialog that cannot be cancelled, so the
        // caller's update starts only after the switch attempt has ended.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
                () -> {
                    // The progress text names the branch when one is set and the label otherwise;
                    // the guard above ensures at least one of them is non-null.
                    PlasticProgressIndicator.setText(
                            Localization.bind(
                                    "switch.workspace",
                                    brInfo != null ? brInfo.getName() : lbInfo.getName(),
                                    wkInfo.getName()));

                    SwitchToBranchCommand cmd = new SwitchToBranchCommand(
                            wkInfo,
                            new BranchInfo[]{brInfo},
                            new LabelInfo[]{lbInfo});

                    // The task runs off the event thread, so the error dialog is posted with
                    // invokeAndWait. Waiting keeps the progress task open until the dialog is
                    // closed, so the update starts only after that.
                    try {
                        cmd.execute();
                    } catch (PlasticException e) {
                        // The failure is shown in a dialog on the event thread and not rethrown, so
                        // the caller carries on with the update.
                        ApplicationManager.getApplication().invokeAndWait(
                                () -> Messages.showErrorDialog(
                                        Localization.bind("error.sts", e.getMessage()), "Plastic SCM"));
                    }
                },
                Localization.bind("co.vcs.title"),
                false,
                project);
    }
}
