/*
 * Puts the two CRAM reference questions to the user as Swing dialogs over one parent component.
 * Both methods wrap their dialogs in onEventThread. That helper runs the dialogs directly when
 * already on the event thread. Otherwise it hands them to the event thread and blocks the calling
 * thread until the user answers, so a background loader gets the answer as a plain return value.
 */
package bd.nexus.view.cn.drilldown.cram;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.util.CompletionException;

/**
 * Asks through dialogs over the parent, on the event thread whatever thread asks.
 */
public class CramRefUiDialogs implements CramRefUi {
    private final JComponent dialogParent;

    public CramRefUiDialogs(JComponent dialogParent) {
        this.dialogParent = dialogParent;
    }

    @Override
    public boolean confirmDownload(String filename, long size) {
        // The size is shown in decimal megabytes with one decimal, so 1234567 bytes shows as 1.2
        // MB. Only an explicit Yes counts as consent, so closing the dialog means no.
        return onEventThread(() -> JOptionPane.showConfirmDialog(dialogParent,
                "The CRAM file needs the reference sequence " + filename + " ("
                        + String.format("%,.1f MB", size / 1e6) + ").\nDownload it from the server?",
                "CRAM reference", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
    }

    @Override
    public Optional<File> selectLocalCramRef(String filename) {
        return onEventThread(() -> {
            int answer = JOptionPane.showConfirmDialog(dialogParent,
                    "The CRAM file needs the reference sequence " + filename
                            + ", which the server does not have.\nSelect a local copy of it?",
                    "CRAM reference", JOptionPane.YES_NO_OPTION);
            // Any answer but Yes, including closing the dialog, ends here without showing the file
            // chooser.
            if (answer != JOptionPane.YES_OPTION) {
                return Optional.empty();
            }
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select " + filename);
            // The filter only narrows what the chooser lists; the file returned is not checked for
            // its extension.
            chooser.setFileFilter(new FileNameExtensionFilter("FASTA files", "fa", "fasta", "fna"));
            return chooser.showOpenDialog(dialogParent) == JFileChooser.APPROVE_OPTION
                    ? Optional.of(chooser.getSelectedFile()) : Optional.empty();
        });
    }

    /**
     * Runs the question on the event thread and returns its result. Calling invokeAndWait from the
     * event thread itself throws, hence the direct path. The one-element array carries the result
     * out of the Runnable, and the caller reads it only after invokeAndWait has returned.
     */
    private static <T> T onEventThread(Supplier<T> question) {
        if (SwingUtilities.isEventDispatchThread()) {
            return question.get();
        }
        Object[] answer = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> answer[0] = question.get());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // failure, so code further up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception the dialog code threw, so the failure carries that cause
            // rather than the invocation wrapper.
            throw new CompletionException(e.getCause());
        }
        @SuppressWarnings("unchecked")
        T result = (T) answer[0];
        return result;
    }
}
