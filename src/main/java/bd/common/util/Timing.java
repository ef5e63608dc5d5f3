/*
 * Measures steps by holding the time of the last call to show; each call reports the interval and
 * then resets it. The clock moves on whether or not anything is printed.
 */
package bd.common.util;

/**
 * Prints how long each step took since the previous one (or since creation) to stderr, only
 * when the program runs with -Dbd.timing=true.
 */
public class Timing {

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("bd.timing");

    private final String prefix;
    private long last = System.nanoTime();

    /** owner names the class timed in each line; null leaves the name out. */
    public Timing(Class<?> owner) {
        this.prefix = owner == null ? "" : owner.getSimpleName() + " ";
    }

    public void show(String step) {
        long now = System.nanoTime();
        if (ENABLED) {
            System.err.printf("%s%s: %.1f ms%n", prefix, step, (now - last) / 1e6);
        }
        last = now;
    }
}
