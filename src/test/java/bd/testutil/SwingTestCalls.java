/*
 * call hands work to the Swing event thread and blocks until it has run, carrying back its value
 * or its exception. waitFor polls a condition through call until it yields something, and find
 * walks component trees. Because every waitFor condition runs through call, a condition that uses
 * find reads the component tree on the event thread, where Swing expects it to be read.
 */
package bd.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * What the GUI tests do again and again: run something on the Swing event thread, wait until the
 * application shows what is expected, find a component in a window.
 */
public final class SwingTestCalls {

    private SwingTestCalls() {
    }

    /** The value of the callable run on the Swing event thread; what it throws is thrown here. */
    public static <T> T call(Callable<T> callable) throws Exception {
        // One-element arrays, because the lambda may only capture effectively final locals.
        // invokeAndWait returns only after the runnable has run, so both slots are settled when
        // they are read. Calling this from the event thread itself makes invokeAndWait throw an
        // Error.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** The condition's first value that is neither null nor false, asked on the Swing event thread for up to 30 seconds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        return waitFor(30, condition);
    }

    /** The condition's first value that is neither null nor false, asked on the Swing event thread for up to that many seconds. */
    public static <T> T waitFor(int seconds, Callable<T> condition) throws Exception {
        // The long literal keeps the multiplication from overflowing int; for example, 30 seconds
        // gives a 30000 ms window.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each pass costs the call plus a 50 ms sleep, so a slow condition can overshoot the
        // deadline. An exception from the condition ends the wait at once rather than being
        // retried.
        while (System.currentTimeMillis() < end) {
            T value = call(condition);
            // Boolean.FALSE counts as "not yet", so a Callable<Boolean> works: false keeps polling
            // and TRUE is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // An AssertionError makes JUnit report a timeout as a test failure.
        throw new AssertionError("timed out");
    }

    /**
     * The first component of that type passing the test, depth first from the container itself,
     * or from each window for a null container.
     */
    public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        if (container == null) {
            // Window.getWindows includes hidden windows, so a null container can also match
            // components in windows that are no longer showing.
            for (Window window : Window.getWindows()) {
                T found = find(window, type, test);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        // The container is tested before its children, so searching a window for Window.class
        // returns the window itself.
        if (type.isInstance(container) && test.test(type.cast(container))) {
            return type.cast(container);
        }
        for (Component c : container.getComponents()) {
            // Only plain AWT leaf components are passed over here, since every Swing JComponent is
            // a Container and is searched.
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
