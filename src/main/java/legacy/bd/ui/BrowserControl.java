/*
 * Starts a daemon thread that parses the address and hands it to open, which uses the desktop's
 * open action for file: addresses, its browse action for others, and the xdg-open command when
 * neither action is supported. Any parse or launch failure is shown in an error box.
 */
package legacy.bd.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Opens a web address in the browser, or a file: address with the program the desktop assigns
 * to it. Opening runs off the calling thread, which may be the Swing or the JavaFX one; a failure
 * is reported in a message box.
 */
public class BrowserControl {

    public static void displayURL(String url) {
        Thread opener = new Thread(() -> {
            try {
                open(URI.create(url));
            } catch (IOException | IllegalArgumentException | UnsupportedOperationException e) {
                // The box is queued on the Swing event thread because this code runs on the opener
                // thread; a missing xdg-open command also ends here, as an IOException from start.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                        "Could not open " + url + "\n" + e.getMessage(), "Open Failed",
                        JOptionPane.ERROR_MESSAGE));
            }
        }, "BrowserControl");
        // As a daemon, a slow or hanging launch never keeps the program from exiting.
        opener.setDaemon(true);
        opener.start();
    }

    private static void open(URI uri) throws IOException {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if ("file".equals(uri.getScheme()) && desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
            desktop.open(new File(uri));
        } else if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            desktop.browse(uri);
        } else {
            new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
        }
    }
}
