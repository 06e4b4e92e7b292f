/*
 * Fills a FilteredTable in the background. A one-cell placeholder model shows at once, then a new
 * thread runs the supplied Calculator and hands its result or failure back to the IDE's UI thread.
 * Subclasses supply the model built from the loaded array, and a key that picks the localized
 * loading and error texts. The parent component sets the modality state, so the posted work can
 * run while that component's dialog is open.
 */
package com.evbetro.intellij.ui;

import com.evbetro.intellij.i18n.Localization;
import com.evbetro.intellij.ui.tablemodels.PlasticAbstractTableModel;
import com.evbetro.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.ui.Messages;

import java.awt.Component;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.table.TableModel;

public abstract class AsyncTableLoader<T> {
    /**
     * Runs on the worker thread; a null result leaves the placeholder showing and posts nothing to
     * the UI thread.
     */
    public static interface Calculator<T> {
        T[] getObjects() throws PlasticException;
    }

    public abstract TableModel createModel(T[] objects);
    /**
     * With key k, the placeholder shows the text bound to "loading.k", and a failure shows
     * "error.loading.k" bound with the exception message.
     */
    public abstract String getObjectsKey();

    void loadObjects(
            final FilteredTable table,
            final Calculator<T> objectsCalculator,
            final Component parent) {
        // This runs on the caller's thread and changes the table directly, so the placeholder is
        // visible before any work starts and the call belongs on the UI thread.
        table.setTableModel(new LoadingTableModel(Localization.bind("loading." + getObjectsKey())));
        table.updateUI();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    final T[] objects = objectsCalculator.getObjects();
                    // Nothing is posted here, so the table keeps showing the loading message.
                    if (objects == null) {
                        return;
                    }

                    runDialogUiAction(parent, new Runnable() {
                        @Override
                        public void run() {
                            table.setTableModel(createModel(objects));
                            table.updateUI();
                        }
                    });
                } catch (PlasticException e) {
                    runDialogUiAction(parent, new Runnable() {
                        @Override
                        public void run() {
                            Messages.showErrorDialog(
                                    parent,
                                    Localization.bind("error.loading." + getObjectsKey(), e.getMessage()),
                                    "Plastic SCM");
                        }
                    });
                }
            }
        };

        // Each call starts its own thread, so two calls in flight both post a model and whichever
        // posts last is the one shown.
        new Thread(r).start();
    }

    private static void runDialogUiAction(Component parent, Runnable action) {
        // Tying the action to the parent's modality state lets it run while a modal dialog holding
        // the parent is open.
        ModalityState state = ModalityState.stateForComponent(parent);
        ApplicationManager.getApplication().invokeLater(action, state);
    }

    /***********************************************************************************************
     * LoadingTableModel
     **********************************************************************************************/
    private static class LoadingTableModel extends PlasticAbstractTableModel {
        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return mMessage;
        }

        /**
         * One row with one cell holding the message; getValueAt returns the message for any cell,
         * and the null icon leaves the first-column renderer without an image.
         */
        private LoadingTableModel(String message) {
            super(Collections.singletonList(Collections.singletonList(message)));

            mMessage = message;

            mColumns = new String[] {""};
        }

        private String mMessage;
    }
}
