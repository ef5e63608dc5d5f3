/*
 * Runs one background computation and delivers its outcome on the Swing event thread, with later()
 * as a final hook. start() submits work() to a shared pool; work() claims the started flag, calls
 * build(), then queues finish(), which runs use() or failed() and always later(). cancel() and
 * work() race for the same started flag, so only one of them queues later().
 */
package bd.uiutil;

import bd.common.util.BdExecutorUtils;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import legacy.bd.framework.SwallowException;

/**
 * Runs build() on a background thread and hands its result to use() on the event thread. If
 * build() throws, failed() runs on the event thread instead, and the exception is then rethrown
 * there (to the program's uncaught exception handler) unless shouldThrow() declines or it is a
 * SwallowException. later() runs last on the event thread in every case.
 */
public abstract class BdProgresslessWorker<T> {

    /**
     * Set by start(); cancel() uses it to stop the pool task.
     */
    private volatile Future<?> future;
    /**
     * Read on the event thread just before use(), so a cancel any time before delivery drops the
     * value.
     */
    private volatile boolean cancelled;
    /**
     * Claimed by whichever of work() and cancel() gets it first; the winner is the one that brings
     * about the later() call.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    protected abstract T build();

    protected void use(T value) {
        // Workers run for their side effects in build() need no result handling.
    }

    protected void failed(RuntimeException rte) {
        // Called before shouldThrow, so an override can prepare what shouldThrow decides on.
    }

    protected boolean shouldThrow(RuntimeException rte) {
        return true;
    }

    protected void later() {
        // Hook for work that must follow use() or failed() whatever the outcome.
    }

    public void start() {
        // Clearing the flag lets a restarted worker run build() again.
        started.set(false);
        future = BdExecutorUtils.threadPool.submit(this::work);
    }

    /**
     * Same as start(): build() still runs on a background thread, never on the caller's.
     */
    public void run() {
        start();
    }

    /**
     * A cancelled worker drops the result of build(); a failure of build() after the cancel still
     * reaches failed(), so subclasses can tell the UI that the work ended.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            // If work() has not begun, it never will call later(), so cancel queues it here.
            if (started.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(this::later);
            }
            running.cancel(mayInterruptIfRunning);
        }
    }

    private void work() {
        // Lost to an earlier cancel(): build() is skipped and later() is already queued.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            T value = build();
            SwingUtilities.invokeLater(() -> finish(() -> {
                if (!cancelled) {
                    use(value);
                }
            }));
        } catch (RuntimeException rte) {
            SwingUtilities.invokeLater(() -> finish(() -> {
                failed(rte);
                // A SwallowException is never rethrown, whatever shouldThrow() returns.
                if (!(rte instanceof SwallowException) && shouldThrow(rte)) {
                    throw rte;
                }
            }));
        } catch (Error error) {
            // Errors skip failed() and are rethrown on the event thread.
            SwingUtilities.invokeLater(() -> finish(() -> {
                throw error;
            }));
        }
    }

    private void finish(Runnable outcome) {
        try {
            outcome.run();
        } finally {
            later();
        }
    }
}
