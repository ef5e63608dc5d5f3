/*
 * Keeps every future it submits so that stopLoading can cancel them together. tick lets a loading
 * sequence check for a stop between steps and drops finished futures from the list, so the list
 * does not keep growing.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the loading work of one sample on a shared executor and can stop all of it at once: a stop
 * cancels the work not yet done and refuses new work.
 */
public class LoaderThreadPool {

    private final ExecutorService executor;
    private final List<Future<?>> submitted = new ArrayList<>();
    /**
     * Volatile so isStopped can read it without taking the lock.
     */
    private volatile boolean stopped = false;

    public LoaderThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Synchronised with the flag-and-copy step of stopLoading, so a task is either tracked before
     * the stop and cancelled, or refused after it.
     */
    public synchronized <T> Future<T> submit(Callable<T> caller) {
        if (stopped) {
            throw new RejectedExecutionException("Loading was stopped");
        }
        Future<T> future = executor.submit(caller);
        submitted.add(future);
        return future;
    }

    public void stopLoading() {
        List<Future<?>> running;
        synchronized (this) {
            stopped = true;
            // The futures are copied and cancelled outside the lock, so cancelling does not hold
            // up submit or tick.
            running = new ArrayList<>(submitted);
            submitted.clear();
        }
        for (Future<?> future : running) {
            future.cancel(true);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Marks the end of one loading step; a stop requested meanwhile ends the loading here. */
    public synchronized void tick() {
        if (stopped) {
            throw new CancellationException("Loading was stopped");
        }
        submitted.removeIf(Future::isDone);
    }
}
