/*
 * Serves as the ProgressDone of work run with no display: its reports are dropped, and because
 * isCancelled is always false, a computation that polls it is never stopped.
 */
package legacy.bd.framework;

/**
 * A progress callback for work nobody watches: reports are dropped and it is never cancelled.
 */
public class AbsorbingProgressDone implements ProgressDone {

    @Override
    public void setProgress(double fraction) {
        // nobody shows it
    }

    @Override
    public void setText(String text) {
        // nobody shows it
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
