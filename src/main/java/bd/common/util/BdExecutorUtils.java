/*
 * Runs background work on a shared daemon pool and turns the checked failures of waiting into
 * unchecked exceptions. Failures can come from waiting on futures or from waiting on the Swing
 * event thread. get and safeInvokeAndWait both rethrow a RuntimeException or Error from the task
 * unchanged and wrap any other cause. Before wrapping an InterruptedException they set the
 * interrupt flag again.
 */
package bd.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

public class BdExecutorUtils {

    /**
     * Numbers the pool threads from 1 across the program; it is atomic because the factory may be
     * called on several threads at once.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    /** The program's shared pool for background loads; its threads do not keep the program alive. */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool(runnable -> {
        // Each new thread takes the next number, e.g. bd-pool-1, then bd-pool-2.
        Thread thread = new Thread(runnable, "bd-pool-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Waits for the future. Its failure is rethrown as by {@link #unwrapExecutionException}; an
     * interrupt becomes a RuntimeException, with the thread's interrupt flag set again.
     */
    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Catching InterruptedException cleared the flag, so it is set again here and code
            // further up the stack can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw unwrapExecutionException(e);
        }
    }

    /**
     * The cause of the failed task: a RuntimeException as it is, an Error thrown, and a checked
     * exception wrapped in a RuntimeException.
     */
    public static RuntimeException unwrapExecutionException(ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            // An Error is thrown here, not returned, because the return type only allows
            // RuntimeException.
            throw (Error) cause;
        }
        // With no cause, the ExecutionException itself is wrapped.
        return new RuntimeException(cause == null ? e : cause);
    }

    /** Runs the task on the event thread and waits for it; on the event thread it runs at once. */
    public static void safeInvokeAndWait(Runnable task) {
        // Calling invokeAndWait from the event thread itself throws an Error, so the task runs
        // directly here.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The task's own failure is unwrapped the same way as in unwrapExecutionException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
