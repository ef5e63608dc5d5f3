/*
 * Swing icon with a fixed height of 10 pixels and a chosen width, 20 by default, that fills its
 * whole area with a light plaque. Subclasses call paintIcon first and then draw their event on
 * top.
 */
package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * The light plaque a legend entry's event drawing sits on. Subclasses paint their event over it; on
 * its own it is the icon for values the legend has no drawing for.
 */
class LegendEventIcon implements Icon {

    private static final int DEFAULT_ICON_WIDTH = 20;
    private static final int ICON_HEIGHT = 10;
    private static final Color PLAQUE_COLOR = new Color(238, 238, 238);

    private final int iconWidth;

    LegendEventIcon() {
        this(DEFAULT_ICON_WIDTH);
    }

    /**
     * The width alone is configurable; every instance keeps the 10-pixel height.
     */
    LegendEventIcon(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Fills from the given origin over the icon's own size, so a wider icon gets a wider
        // plaque.
        g.setColor(PLAQUE_COLOR);
        ((Graphics2D) g).fill(new Rectangle2D.Double(x, y, getIconWidth(), getIconHeight()));
    }

    @Override
    public int getIconWidth() {
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return ICON_HEIGHT;
    }
}
