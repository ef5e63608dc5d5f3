/*
 * Relays progress reports to a BdStatusBar. Each report is queued on the Swing event thread, where
 * begin claims the bar on first use and the report then sets progress or text, or ends the bar.
 * begun and finished are touched only in those queued tasks, so they need no synchronisation. Only
 * cancelled, set by the bar's cancel callback and read by the task's own thread, is volatile.
 */
package legacy.bd.ui;

import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;

/**
 * Shows a task's progress on a status bar. The bar shows from the first report until the
 * progress reaches 1, after which further reports are ignored. Reports may come from any thread.
 */
public class ProgressAdapter implements ProgressDone {

    private final BdStatusBar statusBar;
    private final boolean determinate;
    private final boolean cancellable;
    private volatile boolean cancelled;
    private boolean begun;
    private boolean finished;

    /**
     * @param determinate whether the bar shows the fraction done rather than only that work goes on
     * @param cancellable whether the bar offers a Cancel button, which makes isCancelled true
     */
    public ProgressAdapter(BdStatusBar statusBar, boolean determinate, boolean cancellable) {
        this.statusBar = statusBar;
        this.determinate = determinate;
        this.cancellable = cancellable;
    }

    @Override
    public void setProgress(double fraction) {
        // Queued tasks run in order, so reports of 0.4, 1.0 and then 0.6 show 0.4, end the bar and
        // drop 0.6.
        SwingUtilities.invokeLater(() -> {
            if (begin()) {
                if (fraction >= 1) {
                    finished = true;
                    // finished is set first, so begin drops any report queued behind this one.
                    statusBar.end(this);
                } else {
                    statusBar.setProgress(this, fraction);
                }
            }
        });
    }

    @Override
    public void setText(String text) {
        SwingUtilities.invokeLater(() -> {
            if (begin()) {
                statusBar.setText(this, text);
            }
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** Takes the status bar on the first report; false once finished. */
    private boolean begin() {
        if (!begun) {
            begun = true;
            // A task that cannot be cancelled passes no cancel callback.
            statusBar.begin(this, determinate, cancellable ? () -> cancelled = true : null);
        }
        return !finished;
    }
}
