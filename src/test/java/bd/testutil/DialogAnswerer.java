/*
 * From construction until close, a daemon thread polls every 30 ms for newly shown dialogs. The
 * answerer must therefore exist before the code under test opens a modal dialog, and it should be
 * closed (try-with-resources) when the test ends. The watcher reads answer and file afresh on each
 * pass, so setAnswer and setFile only affect dialogs it finds afterwards. Clicks and file
 * selections are queued to the Swing event thread; only the search and the recording of messages
 * happen on the watcher thread.
 */
package bd.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the option-pane dialogs that the code under test shows, as a person would: records each
 * message and presses the button with the given text (or closes the dialog when none is given);
 * a file chooser gets the file set by setFile.
 */
public class DialogAnswerer implements AutoCloseable {

    /**
     * Guarded by its own lock, because the watcher thread adds to it while the test thread copies
     * it in messages().
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Null means the dialog is disposed instead of a button being pressed.
     */
    private volatile String answer;
    private volatile boolean running = true;
    private volatile File file;

    public DialogAnswerer(String answer) {
        this.answer = answer;
        Thread thread = new Thread(this::watch, "dialog-answerer");
        // As a daemon the watcher cannot keep the JVM alive when a test never calls close.
        thread.setDaemon(true);
        thread.start();
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void watch() {
        // Dialogs already answered are kept here, so a dialog still showing on the next poll (the
        // queued click may not have run yet) is not recorded and clicked twice. Closed ones are
        // dropped after each pass, so a dialog that is shown again is answered again.
        List<Window> handled = new ArrayList<>();
        while (running) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && !handled.contains(window)) {
                    JOptionPane pane = find(window, JOptionPane.class);
                    JFileChooser chooser = find(window, JFileChooser.class);
                    // A file chooser without a file set, and containing no option pane, is neither
                    // handled nor remembered, so it is looked at again on every poll until setFile
                    // supplies a file.
                    if (chooser != null && file != null) {
                        handled.add(window);
                        // Copied to a local so the queued lambda uses the file seen here even if
                        // setFile changes the field before the event thread runs it.
                        File chosen = file;
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(chosen);
                            chooser.approveSelection();
                        });
                    } else if (pane != null) {
                        handled.add(window);
                        synchronized (messages) {
                            messages.add(String.valueOf(pane.getMessage()));
                        }
                        // When no button has exactly that text (say the answer is "Yes" but the
                        // pane shows "OK"), the dialog is disposed and no option is pressed.
                        AbstractButton button = answer == null ? null : findButton(pane, answer);
                        SwingUtilities.invokeLater(button != null ? button::doClick : window::dispose);
                    }
                }
            }
            handled.removeIf(w -> !w.isShowing());
            // An interrupt ends the watcher just as close does.
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static <T> T find(Container container, Class<T> type) {
        return SwingTestCalls.find(container, type, c -> true);
    }

    /**
     * Depth-first through nested containers, matching the text exactly and case-sensitively; the
     * first match in component order wins, and null means none.
     */
    public static AbstractButton findButton(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = findButton((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        // The watcher stops after finishing its current pass and sleep; dialogs shown after that
        // are left open.
        running = false;
    }
}
