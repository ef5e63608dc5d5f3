/*
 * Declares what background work reports to (a fraction done and a status text) and the cancel flag
 * it polls.
 */
package legacy.bd.framework;

/**
 * Progress callback that a background computation reports to.
 */
public interface ProgressDone {

    /** Fraction done, from 0 to 1. */
    void setProgress(double fraction);

    void setText(String text);

    boolean isCancelled();
}
