/*
 * A Swing bar of fixed-width icon buttons that export or copy an image which each subclass
 * supplies through createImage. Subclasses choose the buttons by calling addExportButtonToMenuBar
 * and/or addCopyButtonToMenuBar after this constructor has set up the empty layout. The export
 * button hands createImage to a file exporter that shows a dialog over the bar's enclosing window.
 * The copy button puts the image on the system clipboard and briefly shows a "Copied" window below
 * the copy button. That window is built once per bar and reused on every copy.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.ViewToImageFileExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

public abstract class ExportCopyMenuBar extends JPanel implements ClipboardOwner {

    /**
     * Pixel width used with MigLayout's "!" suffix, which fixes the button's minimum, preferred
     * and maximum width.
     */
    private static final int BUTTON_WIDTH = 20;

    private final String sampleName;
    private final String displayName;
    private final JWindow toast;
    /**
     * Set only when the copy button is created; the copy action reads it at click time to place
     * the toast.
     */
    private NavigationButton copyButton;

    public ExportCopyMenuBar(String sampleName, String displayName) {
        this.sampleName = sampleName;
        this.displayName = displayName;
        this.toast = createToast();
        initEmptyMenuBar();
    }

    private void initEmptyMenuBar() {
        setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        setLayout(new MigLayout("inset 0, gap 0"));
    }

    protected void addExportButtonToMenuBar() {
        add(createExportImageButton(), "width " + BUTTON_WIDTH + "!");
    }

    protected void addCopyButtonToMenuBar() {
        add(createCopyToClipboardButton(), "width " + BUTTON_WIDTH + "!");
    }

    private JButton createExportImageButton() {
        String tooltip = "Export " + displayName + " as image";
        Action exportAction = new AbstractAction(I18nNavigationBarLabels.translate(tooltip)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViewToImageFileExporter exporter = new ViewToImageFileExporter("Export Image", sampleName + " " + displayName);
                try {
                    Window parentWindow = SwingUtilities.getWindowAncestor(ExportCopyMenuBar.this);
                    exporter.exportImageWithDialog(parentWindow, unused -> createImage());
                } catch (IOException ex) {
                    // actionPerformed cannot throw checked exceptions, so the IOException is
                    // rethrown unchecked.
                    throw new CompletionException(ex);
                }
            }
        };
        return createButton(exportAction, "export");
    }

    private JButton createCopyToClipboardButton() {
        String tooltip = "Copy " + displayName + " to clipboard";
        Action copyAction = new AbstractAction(
                I18nNavigationBarLabels.translate(tooltip)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh image is rendered on each click, so it reflects the view's current
                // state.
                Image image = createImage();
                TableNavigationBar.TransferableImage t = new TableNavigationBar.TransferableImage(image);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // Passing this bar as owner makes the clipboard call lostOwnership when other
                // content replaces it.
                clipboard.setContents(t, ExportCopyMenuBar.this);
                showToast(copyButton);
            }
        };
        copyButton = createButton(copyAction, "copy");
        return copyButton;
    }

    private NavigationButton createButton(Action action, String iconResName) {
        return new NavigationButton(action, iconResName);
    }

    private JWindow createToast() {
        JWindow toast = new JWindow();
        // An alpha of 0 makes the window background transparent around the label.
        toast.setBackground(new Color(0, 0, 0, 0));
        toast.setLayout(new BorderLayout());
        toast.setSize(60, 20);
        JLabel messageLabel = new JLabel("Copied");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setVerticalAlignment(SwingConstants.CENTER);
        toast.add(messageLabel, BorderLayout.CENTER);
        return toast;
    }

    private void showToast(JButton result) {
        Point point = result.getLocationOnScreen();
        // Centers the toast under the button: with the button at x=100 and width 20, and the toast
        // width 60, x = 100 - 30 + 10 = 80, so both centers are at 110.
        toast.setLocation(point.x - toast.getWidth() / 2 + result.getWidth() / 2, point.y + result.getHeight());
        toast.setVisible(true);
        // A one-shot timer hides the toast after 2000 ms.
        Timer timer = new Timer(2000, e -> toast.setVisible(false));
        timer.setRepeats(false);
        timer.start();
    }

    public abstract BufferedImage createImage();

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // Nothing to do
    }
}
