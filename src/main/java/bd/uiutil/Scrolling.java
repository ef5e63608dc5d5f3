/*
 * Scroll helpers that move only the vertical position of a component inside its viewport.
 */
package bd.uiutil;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;

public class Scrolling {

    /**
     * Scrolls c vertically so that r sits in the middle of its visible part; the horizontal
     * position is kept. With withInsets the middle is taken inside c's insets. Near the top or
     * bottom of c the view stops at the edge, so r may end up off centre.
     */
    public static void centerVertically(JComponent c, Rectangle r, boolean withInsets) {
        // The visible rectangle is reused as the target, so its x and width, and therefore the
        // horizontal position, stay as they are.
        Rectangle visible = c.getVisibleRect();
        int top = 0;
        int bottom = c.getHeight();
        if (withInsets) {
            Insets insets = c.getInsets();
            visible.height -= insets.top + insets.bottom;
            top = insets.top;
            bottom -= insets.bottom;
        }
        // Example: r.y 500, r.height 20 and a visible height of 200 give y = 510 - 100 = 410.
        int y = r.y + r.height / 2 - visible.height / 2;
        // Clamped to the scrollable range: with c 600 high and no insets, y may be at most 400, so
        // 410 becomes 400 and r sits below the middle.
        visible.y = Math.max(top, Math.min(y, bottom - visible.height));
        c.scrollRectToVisible(visible);
    }

    /**
     * Scrolls the table the least needed to show the whole row (view index), keeping the
     * horizontal position.
     */
    public static void scrollRowToVisible(JTable table, int row) {
        // includeSpacing true takes the row's full height, including the gap between rows.
        Rectangle rowRect = table.getCellRect(row, 0, true);
        Rectangle visible = table.getVisibleRect();
        table.scrollRectToVisible(new Rectangle(visible.x, rowRect.y, visible.width, rowRect.height));
    }
}
