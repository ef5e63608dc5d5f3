/*
 * Makes a popup menu scroll by keeping a JScrollBar as its first child and laying the items out
 * with a custom layout. The layout shifts every item up by the scroll bar's value. Scroll bar
 * changes, from dragging or the wheel, call doLayout again to move the items. Items keep indexes
 * from 0 to itemCount() - 1, mapped past the bar by item() and addImpl, and paintChildren clips
 * them to the inside of the border.
 */
package bd.uiutil.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * A popup menu that shows at most maxVisibleItems items at once, with a scroll bar on the right
 * (and the mouse wheel) to move through the rest. The items stay direct children of the menu, so
 * menu selection and keyboard handling work as in any popup menu.
 */
public class ScrollablePopupMenu extends JPopupMenu {

    private final int maxVisibleItems;
    /**
     * Always component 0 of the menu while it has any children; itemCount and item rely on that.
     */
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);

    public ScrollablePopupMenu(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        setLayout(new ScrollingLayout());
        // Every change of the scroll position lays the items out again at the new offset and
        // repaints.
        scrollBar.addAdjustmentListener(e -> {
            doLayout();
            repaint();
        });
        addMouseWheelListener(e -> {
            if (scrollBar.isVisible()) {
                // Example: one notch down with a unit increment of 20 moves the items 20 pixels
                // up; the scroll bar keeps the value within its range.
                scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * scrollBar.getUnitIncrement());
                e.consume();
            }
        });
        // Calls the superclass directly, since this class's addImpl would first try to add the bar
        // again.
        super.addImpl(scrollBar, null, -1);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Items go after the scroll bar, which stays at index 0.
        if (scrollBar.getParent() != this) {
            // removeAll also takes the bar out; the next added item puts it back first.
            super.addImpl(scrollBar, null, 0);
        }
        // Callers count indexes among items only, so they are shifted one past the bar; -1 still
        // means the end.
        super.addImpl(comp, constraints, index < 0 ? -1 : index + 1);
    }

    @Override
    protected void paintChildren(Graphics g) {
        // Items scrolled partly out of view must not paint over the border.
        Insets insets = getInsets();
        // The clip covers only the area inside the insets; translating back keeps the children's
        // own coordinates.
        Graphics clipped = g.create(insets.left, insets.top,
                getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        clipped.translate(-insets.left, -insets.top);
        super.paintChildren(clipped);
        clipped.dispose();
    }

    /**
     * Every child except the scroll bar at index 0.
     */
    private int itemCount() {
        return getComponentCount() - 1;
    }

    private Component item(int i) {
        return getComponent(i + 1);
    }

    private class ScrollingLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * The height fits the first maxVisibleItems items: with a limit of 3 and five items 20
         * high, 60 plus insets. The width is the widest item, plus the bar's width when there are
         * more items than the limit.
         */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            int width = 0;
            int visibleHeight = 0;
            for (int i = 0; i < itemCount(); i++) {
                Dimension d = item(i).getPreferredSize();
                width = Math.max(width, d.width);
                if (i < maxVisibleItems) {
                    visibleHeight += d.height;
                }
            }
            if (itemCount() > maxVisibleItems) {
                width += scrollBar.getPreferredSize().width;
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + insets.left + insets.right, visibleHeight + insets.top + insets.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // The minimum is the preferred size, so the popup does not shrink below the visible
            // items.
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right;
            int viewHeight = parent.getHeight() - insets.top - insets.bottom;

            int totalHeight = 0;
            int firstItemHeight = 0;
            for (int i = 0; i < itemCount(); i++) {
                int h = item(i).getPreferredSize().height;
                totalHeight += h;
                if (i == 0) {
                    firstItemHeight = h;
                }
            }

            // The bar appears only when the items do not fit the height actually given, so a popup
            // made taller than its preferred size shows no bar.
            boolean scrolling = totalHeight > viewHeight;
            scrollBar.setVisible(scrolling);
            int offset = 0;
            if (scrolling) {
                int barWidth = scrollBar.getPreferredSize().width;
                width -= barWidth;
                scrollBar.setBounds(insets.left + width, insets.top, barWidth, viewHeight);
                // One scroll unit is the first item's height, at least 1 pixel.
                scrollBar.setUnitIncrement(Math.max(1, firstItemHeight));
                scrollBar.setBlockIncrement(viewHeight);
                // Keeps the old position unless the content shrank: a value of 150 with 200 pixels
                // of items and a 100 high view becomes 100.
                int value = Math.min(scrollBar.getValue(), totalHeight - viewHeight);
                scrollBar.setValues(value, viewHeight, 0, totalHeight);
                offset = value;
            }

            // Items start above the top inset by the scroll offset; the parts outside the view are
            // clipped in paintChildren.
            int y = insets.top - offset;
            for (int i = 0; i < itemCount(); i++) {
                int h = item(i).getPreferredSize().height;
                item(i).setBounds(insets.left, y, width, h);
                y += h;
            }
        }
    }
}
