/*
 * Wraps SwingWorker: subclasses supply compute, which runs in the background with a ProgressDone,
 * and finishUp, which runs on the event thread from done. start either builds a ProgressDialog and
 * hands it to compute, or passes the caller's display through. The dialog is shown by a one-shot
 * timer only if the work is still running after the delay. done closes whichever display was used,
 * rethrows any failure from compute, and then calls finishUp with whether the worker or the
 * display was cancelled.
 */
package legacy.bd.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

/**
 * Runs compute off the event thread and then finishUp on it. Unless the caller passes its own
 * progress display, a work that is still running after a moment shows a progress dialog over
 * getWindow() (none without a window); a modal worker's dialog blocks that window until done.
 * If compute throws, finishUp is skipped and the exception is rethrown on the event thread.
 */
public abstract class BdSwingxWorker<T, V> extends SwingWorker<T, V> {

    /**
     * Work that ends within this many milliseconds never shows the dialog.
     */
    private static final int DIALOG_DELAY_MS = 500;
    private static final int STEPS = 1000;

    private final Component owner;
    private final boolean modal;
    /**
     * The display compute reports to: either the worker's own dialog or the caller's display.
     */
    private ProgressDone progress;
    /**
     * Set only by start(boolean); done uses it to tell which display to close.
     */
    private ProgressDialog dialog;

    public BdSwingxWorker() {
        this(null, false);
    }

    public BdSwingxWorker(boolean modal) {
        this(null, modal);
    }

    public BdSwingxWorker(Component owner, boolean modal) {
        this.owner = owner;
        this.modal = modal;
    }

    protected abstract T compute(ProgressDone progress);

    /** Runs on the event thread once compute has returned or the work was cancelled. */
    protected abstract void finishUp(boolean cancelled);

    protected Window getWindow() {
        // A null owner gives a null window, which keeps the dialog from ever showing.
        if (owner == null || owner instanceof Window) {
            return (Window) owner;
        }
        return SwingUtilities.getWindowAncestor(owner);
    }

    /** Starts on the event thread; a cancellable worker's dialog has a Cancel button. */
    public void start(boolean cancellable) {
        Window window = getWindow();
        // The dialog object is built even without a window, but its JDialog is made only in
        // showDialog, so dispose has nothing to close if it never showed.
        dialog = new ProgressDialog(window, cancellable);
        progress = dialog;
        // execute runs before the timer is set, and the timer checks isDone, so work that is
        // already finished when it fires shows no dialog.
        execute();
        if (window != null) {
            Timer timer = new Timer(DIALOG_DELAY_MS, e -> {
                if (!isDone()) {
                    dialog.showDialog();
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Starts with the caller's progress display, which is told progress 1 when the work ends. The
     * display offers its own cancelling, so cancellable matters only for the worker's own dialog.
     */
    public void start(boolean cancellable, ProgressDone progress) {
        // dialog stays null on this path, so done reports progress 1 to the caller's display
        // instead of disposing anything.
        this.progress = progress;
        execute();
    }

    /** compute's result, or null if the work was cancelled; for use in finishUp. */
    protected T bdGet() {
        try {
            return get();
        } catch (CancellationException e) {
            return null;
        } catch (InterruptedException | ExecutionException e) {
            // In finishUp, get cannot fail with ExecutionException, because done rethrows
            // compute's failure before it calls finishUp.
            throw new IllegalStateException("bdGet is for finishUp, after compute has returned", e);
        }
    }

    @Override
    protected final T doInBackground() {
        return compute(progress);
    }

    @Override
    protected final void done() {
        // Closes whichever display this run used.
        if (dialog != null) {
            dialog.dispose();
        } else {
            progress.setProgress(1);
        }
        // A cancelled worker's get would throw CancellationException, so only a run that was not
        // cancelled is checked for failure.
        if (!isCancelled()) {
            try {
                get();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Unchecked causes are rethrown as they are; checked ones are wrapped in
                // CompletionException.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new CompletionException(cause);
            }
        }
        // Cancelled is true if either the worker was cancelled or the display reports cancelling,
        // such as through the caller's display's own Cancel.
        finishUp(isCancelled() || progress.isCancelled());
    }

    /** The progress shown in the worker's own dialog, which is built only when it shows. */
    private class ProgressDialog implements ProgressDone {

        private final Window window;
        private final boolean cancellable;
        private final JLabel text = new JLabel("Working...");
        private final JProgressBar bar = new JProgressBar(0, STEPS);
        private JDialog frame;

        ProgressDialog(Window window, boolean cancellable) {
            this.window = window;
            this.cancellable = cancellable;
            bar.setIndeterminate(true);
        }

        void showDialog() {
            frame = new JDialog(window, "Please Wait",
                    modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
            // The title-bar close does nothing, so the frame goes away only through dispose in
            // done.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JPanel content = new JPanel(new MigLayout("wrap 1", "[300!, fill]", ""));
            content.add(text);
            content.add(bar);
            if (cancellable) {
                JButton cancel = new JButton("Cancel");
                // Cancels the worker itself, and isCancelled below then reports it for this dialog
                // too.
                cancel.addActionListener(e -> cancel(true));
                content.add(cancel, "align right, growx 0");
            }
            frame.setContentPane(content);
            frame.pack();
            frame.setLocationRelativeTo(window);
            frame.setVisible(true);
        }

        void dispose() {
            if (frame != null) {
                frame.dispose();
            }
        }

        @Override
        public void setProgress(double fraction) {
            // compute calls this off the event thread, so widget changes are queued to it; the
            // first report switches the bar from indeterminate to a value.
            SwingUtilities.invokeLater(() -> {
                bar.setIndeterminate(false);
                bar.setValue((int) Math.round(Math.max(0, Math.min(1, fraction)) * STEPS));
            });
        }

        @Override
        public void setText(String message) {
            SwingUtilities.invokeLater(() -> text.setText(message));
        }

        @Override
        public boolean isCancelled() {
            // Asks the worker, so the Cancel button and compute's cancel checks see the same
            // state.
            return BdSwingxWorker.this.isCancelled();
        }
    }
}
