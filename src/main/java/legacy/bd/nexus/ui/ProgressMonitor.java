/*
 * Shows a progress dialog only when a task seems long. The constructor starts a one-shot timer.
 * When it fires, decide estimates the total time from the progress so far and, if the dialog is
 * warranted, schedules showDialog on the event queue. setProgress updates the bar once it exists,
 * closes everything at max, and runs decide again if the timer has already fired. The closed and
 * dialog fields are checked before acting, so at most one dialog appears and none appears after
 * close. The Cancel button and the window's close box both set canceled and close the monitor.
 */
package legacy.bd.nexus.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog showing the progress of a task, with a Cancel button, as Swing's ProgressMonitor: it
 * appears only once millisToDecideToPopup have passed, and then only when the task looks like
 * it will take at least millisToPopup in all or has reported no progress yet. Reaching the
 * maximum closes it. It can be modal, titled and indeterminate too. Use on the event thread;
 * isCanceled may be asked from any thread.
 */
public class ProgressMonitor {

    private final Component parent;
    private final Object message;
    private final int min;
    private final int max;
    /**
     * All delays are measured from construction, including those restarted by the setters.
     */
    private final long startTime = System.currentTimeMillis();
    private final Timer decideTimer;
    private String note;
    private String title = "Progress...";
    private boolean modal;
    private boolean indeterminate;
    private int progress;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private JDialog dialog;
    private JLabel noteLabel;
    private JProgressBar progressBar;
    /**
     * Volatile so that a worker thread polling isCanceled sees a cancel made on the event thread.
     */
    private volatile boolean canceled;
    /**
     * Volatile for the same cross-thread reads; once set, setProgress ignores every further call.
     */
    private volatile boolean closed;

    public ProgressMonitor(Component parent, Object message, String note, int min, int max) {
        this.parent = parent;
        this.message = message;
        this.note = note;
        this.min = min;
        this.max = max;
        this.progress = min;
        // Built with the default 500 ms delay; a later setter restarts the timer with the new
        // delay, counted from startTime.
        decideTimer = new Timer(millisToDecideToPopup, e -> decide());
        decideTimer.setRepeats(false);
        decideTimer.start();
    }

    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
        restartDecideTimer();
    }

    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
        restartDecideTimer();
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * Takes effect when the dialog appears.
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    public void setNote(String note) {
        this.note = note;
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }

    public void setProgress(int progress) {
        if (closed) {
            return;
        }
        this.progress = progress;
        // Reaching max closes the monitor even if the dialog was never shown, and later calls
        // return early.
        if (progress >= max) {
            close();
        } else if (progressBar != null) {
            progressBar.setValue(progress);
        } else if (!decideTimer.isRunning()) {
            decide();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void close() {
        closed = true;
        decideTimer.stop();
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    private void restartDecideTimer() {
        if (closed || dialog != null) {
            return;
        }
        // The time left of the new delay: created 300 ms ago with a new delay of 1000, the timer
        // fires after 700 ms; if the delay has already passed, it fires at once.
        long remaining = millisToDecideToPopup - (System.currentTimeMillis() - startTime);
        decideTimer.stop();
        decideTimer.setInitialDelay((int) Math.max(0, remaining));
        decideTimer.start();
    }

    /**
     * Example: 20% done after 400 ms predicts 2000 ms in all, enough for the default
     * millisToPopup.
     */
    private void decide() {
        // Also guards against a call after close or after the dialog is up, because decide runs
        // from both the timer and setProgress.
        if (closed || dialog != null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        // Short-circuiting makes progress - min positive before the division, and the double
        // division keeps fractions: 50 of 0..100 after 500 ms projects 1000 ms, under the 2000
        // default, so no dialog.
        boolean popup = indeterminate || progress <= min
                || elapsed * (max - min) / (double) (progress - min) >= millisToPopup;
        if (popup) {
            // Shown later so that a modal dialog does not hold up the code that set it up.
            SwingUtilities.invokeLater(this::showDialog);
        }
    }

    private void showDialog() {
        // Checked again because close or another scheduled call may run between decide and this
        // deferred call.
        if (closed || dialog != null) {
            return;
        }
        Window owner = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, title, modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
        // With the default close disabled, the close box goes through windowClosing and so cancels
        // the task instead of just hiding the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        noteLabel = new JLabel(note);
        // Keeps the bar's maximum no lower than its minimum even if max is below min.
        progressBar = new JProgressBar(min, Math.max(min, max));
        progressBar.setValue(progress);
        progressBar.setIndeterminate(indeterminate);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());

        // One column 300 to 600 pixels wide that grows and fills; three rows, then a 12-pixel gap
        // before the button row.
        dialog.getContentPane().setLayout(new MigLayout("insets 12", "[300:pref:600, grow, fill]", "[][][]12[]"));
        // A Component message is added as it is; anything else is shown as its string in a label.
        dialog.add(message instanceof Component ? (Component) message : new JLabel(String.valueOf(message)), "wrap");
        dialog.add(noteLabel, "wrap");
        dialog.add(progressBar, "wrap");
        dialog.add(cancelButton, "growx 0, align right");
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private void cancel() {
        // canceled is set before close, so a poller that sees the monitor closed through this path
        // also sees it canceled.
        canceled = true;
        close();
    }
}
