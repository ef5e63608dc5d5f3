/*
 * Lets code off the Swing event thread read a value computed on it, blocking until that value is
 * ready.
 */
package bd.uiutil;

import bd.common.util.BdExecutorUtils;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class JavaFxThreadUtil {

    /**
     * Computes the value on the Swing event thread and waits for it, for code on the JavaFX
     * thread (or any other) that must read Swing-side state. On the Swing event thread it runs
     * at once. A failure of the supplier is rethrown to the caller.
     */
    public static <T> T getOnSwingEdt(Supplier<T> supplier) {
        // The holder carries the value out of the lambda, which cannot assign a local, and is read
        // only after the wait returns.
        AtomicReference<T> result = new AtomicReference<>();
        BdExecutorUtils.safeInvokeAndWait(() -> result.set(supplier.get()));
        return result.get();
    }
}
