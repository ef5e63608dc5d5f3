/*
 * Draws a sequence variant marker as a lollipop: a two-pixel vertical stalk in the icon's
 * horizontal center, rising from the bottom edge to a filled dot in the given color. The dot's
 * center and radius are both derived from RADIUS times the icon height.
 */
package bd.nexus.view.cn.drilldown.legend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/**
 * An event icon for a sequence variant event.
 */
    class LegendSeqVarIcon extends LegendEventIcon {

    private static final int SEQ_VAR_ICON_WIDTH = 10;

    // Positions and sizes as fractions of the icon dimensions
    private static final double X_CEN = 0.5;
    private static final double Y_MIN = 0.0;
    private static final double Y_CEN = 0.6;
    /**
     * Used twice: as the stalk's top, measured down from the icon's top as a fraction of height,
     * and as the dot's radius.
     */
    private static final double RADIUS = 0.4;
    private final Color color;

    LegendSeqVarIcon(Color color) {
        super(SEQ_VAR_ICON_WIDTH);
        this.color = color;
    }

    @Override
    public void paintIcon (Component c, Graphics g, int x, int y) {
        super.paintIcon(c, g, x, y);
        Graphics2D g2 = (Graphics2D) g;

        // Set rendering hints for maximum render quality
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setStroke(new BasicStroke(2.0f));

        // For a 20-pixel-tall icon at y = 0, the stalk runs from y = 20 up to y = 8. The dot has
        // diameter 16 and is centred at y = 8, so it spans y = 0 to 16.
        Line2D.Double stalk = new Line2D.Double();
        stalk.x1 = x + X_CEN * getIconWidth();
        stalk.x2 = stalk.x1;
        stalk.y1 = y + 1.0 * getIconHeight();
        stalk.y2 = y + RADIUS * getIconHeight();

        Ellipse2D.Double dot = new Ellipse2D.Double();
        dot.x = stalk.x1;
        dot.y = stalk.y2;
        dot.width = 2 * RADIUS * getIconHeight();
        dot.height = 2 * RADIUS * getIconHeight();
        // Ellipse2D is positioned by its bounding box, so the center point is shifted by half the
        // size to get the top-left corner.
        dot.x -= 0.5 * dot.width;
        dot.y -= 0.5 * dot.height;

        // The stalk is drawn before the dot is filled, so the dot covers the stalk's upper end.
        g2.setColor(color);
        g2.draw(stalk);
        g2.fill(dot);
    }

}
