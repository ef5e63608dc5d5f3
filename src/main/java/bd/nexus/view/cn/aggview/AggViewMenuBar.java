/*
 * Builds the aggregate view's toolbar from the zoom field, reset action and display-option toggles
 * passed in, followed by two icon buttons that copy or export an image of the master panel. Both
 * image actions ask the master panel for a new image at click time rather than keeping one. The
 * copy button is stored in a field because the copy action uses it to place a small "Copied"
 * window just below it, which a one-shot timer hides again. The bar registers itself as the
 * clipboard owner for each copy.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.NavigationButton;
import bd.nexus.view.cn.drilldown.TableNavigationBar;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.ViewToImageFileExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import legacy.bd.util.CompletionException;

public class AggViewMenuBar extends JMenuBar implements ClipboardOwner {

    /**
     * Gap in pixels added after the zygosity toggle and after each of the two image buttons.
     */
    private static final int HORIZONTAL_STRUT_SPACING = 10;
    /**
     * Width used in the "width 20" constraint string passed along with each image button.
     */
    private static final int BUTTON_WIDTH = 20;
    private final AggViewMasterPanel mainPanel;
    private final JWindow toast;
    /**
     * Assigned while the copy button is built in initComponents and read by the copy action as the
     * toast's anchor, so it is set before that action can fire.
     */
    private NavigationButton copyButton;

    AggViewMenuBar(AggViewMasterPanel mainPanel, JTextField genomeZoomTextField, Action resetAction,
               ChangeAggViewOptionAction showProbesAction,
               ChangeAggViewOptionAction showZygosityProbesAction, ChangeAggViewOptionAction showMovAvgAction) {

        this.mainPanel = mainPanel;

        initComponents(genomeZoomTextField, resetAction, showProbesAction, showZygosityProbesAction, showMovAvgAction);

        toast = createToast();

    }

    private void initComponents(
            JTextField genomeZoomTextField, Action resetAction,
            ChangeAggViewOptionAction showProbesAction,
            ChangeAggViewOptionAction showZygosityProbesAction,
            ChangeAggViewOptionAction showMovAvgAction) {

        add(genomeZoomTextField);
        add(new JButton(resetAction));
        add(new JToggleButton(showProbesAction));
        add(new JToggleButton(showMovAvgAction));

        JToggleButton snpProbesButton = new JToggleButton(showZygosityProbesAction);

        // Gives the zygosity toggle a fixed preferred size of 100 by 20 pixels; the other toggles
        // keep their natural size.
        snpProbesButton.setPreferredSize(new Dimension(100, 20));
        add(snpProbesButton);
        add(Box.createHorizontalStrut(HORIZONTAL_STRUT_SPACING));
        add(createExportImageButton(), "width " + BUTTON_WIDTH);
        add(Box.createHorizontalStrut(HORIZONTAL_STRUT_SPACING));
        add(createCopyToClipboardButton(), "width " + BUTTON_WIDTH);
        add(Box.createHorizontalStrut(HORIZONTAL_STRUT_SPACING));
    }

    private JButton createCopyToClipboardButton() {

        String tooltip = "Copy to clipboard";
        Action copyAction = new AbstractAction(I18nNavigationBarLabels.translate(tooltip)) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new image is taken from the master panel on every click, so what is copied
                // matches the panel as it is drawn at that moment.
                Image image = mainPanel.createImage();
                TableNavigationBar.TransferableImage t = new TableNavigationBar.TransferableImage(image);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // This bar is passed as the owner; its lostOwnership does nothing, so another
                // program replacing the clipboard contents needs no cleanup here.
                clipboard.setContents(t, AggViewMenuBar.this);
                showToast(copyButton);
            }

        };


        copyButton = createButton(copyAction, "copy");
        return copyButton;
    }

    private JButton createExportImageButton() {

        String tooltip = "Export as image";
        Action exportAction = new AbstractAction(I18nNavigationBarLabels.translate(tooltip)) {

            @Override
            public void actionPerformed(ActionEvent e) {
                ViewToImageFileExporter exporter = new ViewToImageFileExporter(
                        "Export Image", "MultiSample"
                );

                try {
                    Window parentWindow = SwingUtilities.getWindowAncestor(AggViewMenuBar.this);
                    // The image is produced through the callback, whose argument is ignored; the
                    // dialog's parent is the window containing this bar, or null when the bar is
                    // not yet in a window.
                    exporter.exportImageWithDialog(parentWindow,
                            unused -> mainPanel.createImage());
                } catch (IOException ex) {
                    // actionPerformed cannot throw checked exceptions, so an export IOException is
                    // rethrown wrapped in the unchecked CompletionException.
                    throw new CompletionException(ex);
                }
            }
        };

        return createButton(exportAction, "export");
    }

    private NavigationButton createButton(Action action, String iconResName) {

        return new NavigationButton(action, iconResName);
    }

    private JWindow createToast() {

        JWindow toast = new JWindow();
        // Alpha 0 makes the window's background fully transparent, so only the label text stands
        // out.
        toast.setBackground(new Color(0, 0, 0, 0));
        toast.setLayout(new BorderLayout());
        // The fixed 60 by 20 size is also what showToast uses to centre the window.
        toast.setSize(60, 20);
        JLabel messageLabel = new JLabel("Copied");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setVerticalAlignment(SwingConstants.CENTER);
        toast.add(messageLabel, BorderLayout.CENTER);
        return toast;
    }

    private void showToast(JButton result) {

        Point point = result.getLocationOnScreen();

        // The x offset moves the toast left by half its own width plus half the button width, plus
        // 5 pixels: a 20-pixel button at x=500 gives 500 - (30 + 10) - 5 = 455, so the toast spans
        // 455 to 515, mostly left of the button; y places it just under the button.
        toast.setLocation(
                point.x - ((toast.getWidth() / 2) + (result.getWidth() / 2)) - 5,
                point.y + result.getHeight()
        );

        toast.setVisible(true);
        // A Swing Timer fires on the event dispatch thread, so hiding the window after 2000 ms
        // happens on the thread that owns it.
        Timer timer = new Timer(2000, (e) -> toast.setVisible(false));
        timer.setRepeats(false);
        timer.start();

    }

    /**
     * Left empty because the bar keeps no state tied to owning the clipboard.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {

    }
}
