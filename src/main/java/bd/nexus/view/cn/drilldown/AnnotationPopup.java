/*
 * Turns a table cell whose text contains an HTML anchor into a clickable link. The listener finds
 * the cell under the mouse, extracts the first href from its text and either opens it in the
 * browser or switches the table cursor to a hand while it hovers.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;

import legacy.bd.ui.BrowserControl;

/**
 * Helpers of the annotation popups of sequence variants.
 */
public final class AnnotationPopup {

    /**
     * The pattern captures the href value in single or double quotes, case-insensitively. For `<A
     * HREF='x'>`, group 1 is x.
     */
    private static final Pattern HREF = Pattern.compile("<a\\s+[^>]*href\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private AnnotationPopup() {
    }

    /**
     * Opens the link of an HTML cell (the first {@code <a href>} of its text) when the cell is
     * clicked, and shows the hand cursor over such cells.
     */
    public static class HtmlAnchorMouseListener extends MouseAdapter {

        private final JTable table;

        public HtmlAnchorMouseListener(JTable table) {
            this.table = table;
            // Only motion events are registered here. mouseClicked and mouseExited fire only if
            // the listener is also added as a mouse listener.
            table.addMouseMotionListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            String url = linkAt(e);
            if (url != null) {
                BrowserControl.displayURL(url);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            table.setCursor(linkAt(e) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        }

        @Override
        public void mouseExited(MouseEvent e) {
            table.setCursor(Cursor.getDefaultCursor());
        }

        /**
         * Returns null outside any cell, for a null value, or when the text has no href.
         * getValueAt takes view indexes, matching rowAtPoint and columnAtPoint.
         */
        private String linkAt(MouseEvent e) {
            int row = table.rowAtPoint(e.getPoint());
            int col = table.columnAtPoint(e.getPoint());
            if (row < 0 || col < 0) {
                return null;
            }
            Object value = table.getValueAt(row, col);
            if (value == null) {
                return null;
            }
            Matcher m = HREF.matcher(value.toString());
            return m.find() ? m.group(1) : null;
        }
    }
}
