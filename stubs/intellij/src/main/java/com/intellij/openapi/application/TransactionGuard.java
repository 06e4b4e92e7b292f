// Part of the IDE stand-in: runs model-changing work on the Swing event thread.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;

public abstract class TransactionGuard {
    public static void submitTransaction(Disposable parentDisposable, Runnable transaction) {
        Application application = ApplicationManager.getApplication();
        if (application.isDispatchThread()) {
            transaction.run();
        } else {
            application.invokeLater(transaction);
        }
    }
}
