/*
 * Lays out the events table's tool bar with MigLayout. Icon buttons and text buttons for
 * preferences and export sit on the left, followed by the optional template report component. An
 * empty label that takes all extra width pushes the delete-rows and add-sequence-variant buttons
 * to the right edge. A null template button or null add action leaves that control out.
 * TransferableImage wraps an Image so that it can be put on the clipboard, offering the image
 * flavour only.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The tool bar over the events tables: table preferences, export of the table and of the marked
 * events, the template report button, and the event edits (delete selected rows, add a sequence
 * variant) that are enabled while the sample is edited.
 */
public class TableNavigationBar extends JPanel {

    TableNavigationBar(Action tablePrefsAction, Action exportTableAction, Action exportMarkedEventsAction,
                       JComponent templateReportButton, Action deleteRowsAction, Action addSeqVarEventAction) {
        setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
        // Small insets and a 1-pixel horizontal gap keep the buttons tight.
        setLayout(new MigLayout("ins 2 1 2 2, gapx 1"));
        // "pad 1 0 0 0" moves each icon button 1 pixel down.
        add(new NavigationButton(tablePrefsAction, "gear"), "pad 1 0 0 0");
        add(new NavigationButton(exportTableAction, "export"), "pad 1 0 0 0");
        add(textButton(exportMarkedEventsAction));
        if (templateReportButton != null) {
            add(templateReportButton);
        }
        add(new JLabel(), "pushx");
        add(textButton(deleteRowsAction));
        if (addSeqVarEventAction != null) {
            add(textButton(addSeqVarEventAction));
        }
    }

    /**
     * Text buttons are not focusable, so clicking one leaves keyboard focus where it was.
     */
    private static JButton textButton(Action action) {
        final JButton button = new JButton(action);
        button.setFocusable(false);
        return button;
    }

    /** An image on the clipboard. */
    public static class TransferableImage implements Transferable {
        private final Image image;

        public TransferableImage(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // The image flavour is the only one offered; any other flavour makes getTransferData
            // throw UnsupportedFlavorException.
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
