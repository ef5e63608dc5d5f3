/*
 * Hosts a JavaFX pane inside an application-modal Swing dialog. showModal hands content building
 * to the JavaFX thread, waits on a latch for it, then sizes, centres and shows the dialog on the
 * calling Swing thread. The two threads share three things: the panel, a one-slot failure array
 * and a two-slot size array, with the latch making the JavaFX writes visible to the waiting
 * thread. Content built with an error is rethrown before anything is shown. close may come from
 * any thread and queues the dispose on the Swing event thread.
 */
package bd.nexus.view.dialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

import legacy.bd.util.CompletionException;

/**
 * A modal Swing dialog whose content is a JavaFX pane. The content is built on the JavaFX thread
 * when the dialog is shown; showModal blocks the Swing thread until the dialog closes.
 */
public abstract class JfxSwingModal {

    private final JDialog dialog;
    /**
     * Created with the modal, before showModal queues any work on the JavaFX thread.
     */
    private final JFXPanel fxPanel = new JFXPanel();

    protected JfxSwingModal(Window owner, String title) {
        dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window disposes it, just as close does.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(fxPanel);
    }

    /** Called on the JavaFX thread. */
    protected abstract Parent createContent();

    /**
     * Must not be called on the JavaFX application thread: the queued task would wait behind this
     * await and the latch would never count down.
     */
    public void showModal() {
        CountDownLatch built = new CountDownLatch(1);
        // One-element arrays let the lambda hand results back, since captured locals must be
        // effectively final.
        RuntimeException[] failure = new RuntimeException[1];
        double[] size = new double[2];
        Platform.runLater(() -> {
            try {
                Parent content = createContent();
                fxPanel.setScene(new Scene(content));
                // The panel learns the scene's size only later; the dialog is packed to it now.
                content.applyCss();
                size[0] = content.prefWidth(-1);
                // The height is asked for at the chosen width, so content that wraps gets the
                // height it needs at that width.
                size[1] = content.prefHeight(size[0]);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught; the finally still releases the waiting
                // thread in every case.
                failure[0] = e;
            } finally {
                built.countDown();
            }
        });
        try {
            built.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the dialog is never shown.
            Thread.currentThread().interrupt();
            return;
        }
        if (failure[0] != null) {
            throw new CompletionException(failure[0]);
        }
        // Sizes are rounded up, so a preferred width of 120.4 becomes 121 and the content is not
        // clipped.
        fxPanel.setPreferredSize(new Dimension((int) Math.ceil(size[0]), (int) Math.ceil(size[1])));
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        // With APPLICATION_MODAL this call blocks until the dialog is disposed.
        dialog.setVisible(true);
    }

    /** Closes the dialog; may be called from any thread. */
    public void close() {
        // Queued on the Swing event thread, so calling from the JavaFX thread does not touch Swing
        // directly.
        SwingUtilities.invokeLater(dialog::dispose);
    }
}
