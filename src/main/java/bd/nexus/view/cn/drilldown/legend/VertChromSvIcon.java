package bd.nexus.view.cn.drilldown.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A diagram of a chromosome as a horizontal fill band of color, meant as a rendering of a structural variant
 * event called on a single chromosome.
 */
class VertChromSvIcon extends LegendEventIcon {

    private static final double X_MIN = 0.0;
    private static final double X_MAX = 1.0;
    private static final double Y_MIN = 0.35;
    private static final double Y_MAX = 0.6;

    private final Color color;

    VertChromSvIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        super.paintIcon(c, g, x, y);
        Graphics2D g2 = (Graphics2D) g;

        Rectangle2D.Double rect = new Rectangle2D.Double();
        // The band spans the full icon width. It is (0.6 - 0.35) = 0.25 of the height tall, so a
        // 20-pixel icon gives 5 pixels starting at y+8.
        rect.x = x + X_MIN * getIconWidth();
        rect.y = y + 0.4 * getIconHeight();
        rect.width = X_MAX * getIconWidth();
        rect.height = (Y_MAX - Y_MIN) * getIconHeight();

        g2.setColor(color);
        g2.fill(rect);
    }

}
