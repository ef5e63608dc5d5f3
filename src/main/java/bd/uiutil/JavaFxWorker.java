/*
 * Runs work started on one UI thread off both of them and delivers the outcome to the Swing event
 * thread. Subclasses supply build and use, and callers call start.
 */
package bd.uiutil;

import bd.common.util.BdExecutorUtils;

import javax.swing.SwingUtilities;

/**
 * For work started on the JavaFX application thread: build() runs on a background thread so
 * neither UI thread waits, and its result goes to use() on the Swing event thread, where the
 * hosting windows live. A failure of build() is rethrown on the Swing event thread.
 */
public abstract class JavaFxWorker<T> {

    protected abstract T build();

    protected abstract void use(T value);

    public void start() {
        BdExecutorUtils.threadPool.execute(() -> {
            try {
                // Any thread of the pool runs build, never a UI thread, so build must not touch
                // Swing components.
                T value = build();
                SwingUtilities.invokeLater(() -> use(value));
            } catch (RuntimeException rte) {
                // Only RuntimeExceptions are caught; throwing one inside invokeLater hands it to
                // the event thread's uncaught exception handling. Errors stay on the pool thread.
                SwingUtilities.invokeLater(() -> {
                    throw rte;
                });
            }
        });
    }
}
