/*
 * Button UI that reuses the standard layout and text painting in a frame turned a quarter turn
 * clockwise. getPreferredSize swaps the content's width and height. paint lays icon and text out
 * in a view rectangle with swapped sides and draws them through a rotated copy of the Graphics.
 * The layout rectangles and the drawing must use the same turned frame, or the icon and text land
 * outside the button.
 */
package bd.uiutil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Lays a button's icon and text out turned a quarter turn, for buttons standing along the side of
 * a panel. Background and border are painted unturned, as usual.
 */
public class VerticalButtonUI extends BasicButtonUI {

    public enum Rotation {
        /** Text reads from top to bottom. */
        CLOCKWISE
    }

    public VerticalButtonUI(Rotation rotation) {
        // CLOCKWISE is the only rotation, so there is nothing to keep.
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Example: a preferred size of 80 by 24 with insets of 2 on each side has content 76 by
        // 20; the result is 20 + 4 = 24 wide and 76 + 4 = 80 high, with each inset kept on its own
        // side.
        Dimension size = super.getPreferredSize(c);
        Insets insets = c.getInsets();
        int contentWidth = size.width - insets.left - insets.right;
        int contentHeight = size.height - insets.top - insets.bottom;
        return new Dimension(contentHeight + insets.left + insets.right, contentWidth + insets.top + insets.bottom);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton button = (AbstractButton) c;
        Insets insets = c.getInsets();
        // In the turned frame x runs down the button and y runs from its right edge to its left,
        // so the button's top inset becomes the left one and its right inset the top one.
        Rectangle viewRect = new Rectangle(insets.top, insets.right,
                c.getHeight() - insets.top - insets.bottom, c.getWidth() - insets.left - insets.right);
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();
        // A disabled button shows its disabled icon.
        Icon icon = button.isEnabled() ? button.getIcon() : button.getDisabledIcon();
        FontMetrics metrics = c.getFontMetrics(c.getFont());
        // layoutCompoundLabel fills iconRect and textRect in the turned frame and returns the
        // text, shortened with an ellipsis if it does not fit.
        String text = SwingUtilities.layoutCompoundLabel(c, metrics, button.getText(), icon,
                button.getVerticalAlignment(), button.getHorizontalAlignment(),
                button.getVerticalTextPosition(), button.getHorizontalTextPosition(),
                viewRect, iconRect, textRect, button.getText() == null ? 0 : button.getIconTextGap());

        // A copy of the Graphics, so the rotation does not leak into the painting of other
        // components; disposed below.
        Graphics2D turned = (Graphics2D) g.create();
        // Translating first, then rotating, turns the frame about the button's top right corner:
        // turned (x, y) is button (width - y, x).
        turned.translate(c.getWidth(), 0);
        turned.rotate(Math.PI / 2);
        turned.setFont(c.getFont());
        if (icon != null) {
            icon.paintIcon(c, turned, iconRect.x, iconRect.y);
        }
        if (text != null && !text.isEmpty()) {
            // BasicButtonUI's paintText draws the mnemonic underline and the disabled look, now in
            // the turned frame.
            paintText(turned, button, textRect, text);
        }
        turned.dispose();
    }
}
