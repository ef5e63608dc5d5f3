/*
 * Keeps one label, progress bar and Cancel button, and tracks by identity which task object
 * currently owns them. begin hands ownership to a task and resets the widgets. setText,
 * setProgress and end act only when called with that same object, so a superseded task cannot
 * overwrite or hide the newer task's display.
 */
package legacy.bd.ui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * A status line with a progress bar and a Cancel button for one background task at a time. The
 * latest task to begin owns the bar; reports from an earlier one are ignored. Use on the event
 * thread.
 */
public class BdStatusBar extends JPanel {

    /**
     * Bar resolution: fractions from 0 to 1 are scaled to 0..1000.
     */
    private static final int STEPS = 1000;

    private final JLabel text = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, STEPS);
    private final JButton cancelButton = new JButton("Cancel");
    private Object owner;
    private Runnable cancelAction;

    public BdStatusBar() {
        // The label column grows, the bar is fixed at 200 pixels, and the button takes its natural
        // width.
        super(new MigLayout("insets 2 4 2 4", "[grow, fill][200!][]", "[]"));
        add(text);
        add(progressBar);
        add(cancelButton);
        progressBar.setVisible(false);
        cancelButton.setVisible(false);
        // The button disables itself, so one begin runs the cancel action at most once; begin
        // enables it again.
        cancelButton.addActionListener(e -> {
            cancelButton.setEnabled(false);
            text.setText("Cancelling...");
            cancelAction.run();
        });
    }

    /** @param cancelAction run when Cancel is pressed, or null for a task that cannot be cancelled */
    void begin(Object task, boolean determinate, Runnable cancelAction) {
        owner = task;
        this.cancelAction = cancelAction;
        // A single space keeps the label's height while no message is shown.
        text.setText(" ");
        progressBar.setValue(0);
        progressBar.setIndeterminate(!determinate);
        progressBar.setVisible(true);
        cancelButton.setEnabled(true);
        cancelButton.setVisible(cancelAction != null);
    }

    void setText(Object task, String message) {
        if (task == owner) {
            text.setText(message);
        }
    }

    void setProgress(Object task, double fraction) {
        if (task == owner) {
            // The fraction is clamped to 0..1 first; for example, 0.4567 becomes 457 and 1.2
            // becomes 1000.
            progressBar.setValue((int) Math.round(Math.max(0, Math.min(1, fraction)) * STEPS));
        }
    }

    void end(Object task) {
        if (task == owner) {
            owner = null;
            cancelAction = null;
            text.setText(" ");
            progressBar.setIndeterminate(false);
            progressBar.setVisible(false);
            cancelButton.setVisible(false);
        }
    }
}
