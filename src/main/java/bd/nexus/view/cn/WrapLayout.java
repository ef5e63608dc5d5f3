/*
 * Computes the preferred and minimum sizes for a FlowLayout by wrapping its rows. Both size
 * queries make one pass over the visible components and start a new row whenever the next
 * component would pass the container's inner width. FlowLayout still places the components; only
 * the size it reports changes.
 */
package bd.nexus.view.cn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose size allows for its rows wrapping at the container's current width, so a
 * panel of it grows taller instead of cutting off the components that do not fit on one row.
 * Before the container has a width, everything counts as one row.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrappedSize(target);
    }

    /**
     * The same as the preferred size: the wrapped rows lay out components at their preferred
     * sizes, so they need that much room.
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target);
    }

    private Dimension wrappedSize(Container target) {
        // Holds the AWT tree lock so the component list and sizes cannot change mid-count.
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int horizontalExtras = insets.left + insets.right + 2 * hgap;
            // Takes off the insets and one gap on each side. While the width is still 0, rows
            // never break, so the result is one long row.
            int maxRowWidth = target.getWidth() > 0 ? target.getWidth() - horizontalExtras : Integer.MAX_VALUE;

            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // The same test as FlowLayout.layoutContainer, which leaves the gap out of it.
                if (rowWidth > 0 && rowWidth + d.width > maxRowWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                // The gap goes only between components in a row: widths 50 and 30 with hgap 5 give
                // 85.
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            // Adds back the insets and a gap on each side in both directions. For example, one row
            // of height 20 with vgap 5 and no insets gives 30.
            return new Dimension(width + horizontalExtras, height + insets.top + insets.bottom + 2 * vgap);
        }
    }
}
