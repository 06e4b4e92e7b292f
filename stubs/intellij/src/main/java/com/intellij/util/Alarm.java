// Part of the IDE stand-in: runs requests after a delay on a pooled thread.
package com.intellij.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Alarm {
    private static final ScheduledExecutorService ourScheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "Alarm");
        thread.setDaemon(true);
        return thread;
    });

    private final List<ScheduledFuture<?>> myRequests = new ArrayList<>();

    /**
     * Both arguments are ignored, so pending requests are not cancelled when parentDisposable is
     * disposed; the IDE's Alarm is disposed along with its parent.
     */
    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    }

    public synchronized void addRequest(Runnable request, int delayMillis) {
        myRequests.removeIf(ScheduledFuture::isDone);
        myRequests.add(ourScheduler.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
    }

    public synchronized int cancelAllRequests() {
        int count = 0;
        for (ScheduledFuture<?> request : myRequests) {
            if (request.cancel(false))
                count++;
        }
        myRequests.clear();
        return count;
    }

    public enum ThreadToUse {
        POOLED_THREAD
    }
}
