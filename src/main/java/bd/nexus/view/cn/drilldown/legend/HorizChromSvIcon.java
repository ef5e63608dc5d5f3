/*
 * Legend icon that paints the base plaque and then a filled band in the given color. The band is
 * placed by fractions of the icon size, so it scales with the icon's width.
 */
package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A diagram of a structural variant event on a horizontal chromosome: a vertical band of color
 * across the full icon height. VertChromSvIcon is the same band turned on its side.
 */
class HorizChromSvIcon extends LegendEventIcon {

    /**
     * Fractions of the icon width and height. With the default 20 by 10 icon, the band runs from
     * x+7 to x+12 and covers the full height.
     */
    private static final double X_MIN = 0.35;
    private static final double X_MAX = 0.6;
    private static final double Y_MIN = 0.0;
    private static final double Y_MAX = 1.0;

    private final Color color;

    HorizChromSvIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The plaque is painted first so that the band lies on top of it.
        super.paintIcon(c, g, x, y);
        Graphics2D g2 = (Graphics2D) g;

        Rectangle2D.Double rect = new Rectangle2D.Double();
        rect.x = x + X_MIN * getIconWidth();
        rect.y = y + Y_MIN * getIconHeight();
        rect.width = (X_MAX - X_MIN) * getIconWidth();
        rect.height = (Y_MAX - Y_MIN) * getIconHeight();

        g2.setColor(color);
        g2.fill(rect);
    }
}
