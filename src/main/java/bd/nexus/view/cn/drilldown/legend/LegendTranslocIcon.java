/*
 * Draws translocation arcs as arches above a dark gray baseline, one arch per color. Each arch is
 * shifted right so the arches overlap and the last one ends at the right margin. The colors are
 * chosen once in the constructor. MAGENTA mode uses two magenta arches; any other mode uses a
 * bluish and a reddish arch.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * An arch diagram of translocation events used in the event legend, drawn as overlapping arches above a baseline.
 */
class LegendTranslocIcon extends LegendEventIcon {

    /**
     * All positions are fractions of the icon size. X_DIF is the right end of the first arch.
     * Y_MIN is the arch peak, measured down from the top because screen y grows downward.
     */
    private static final double X_MIN = 0.1;
    private static final double X_DIF = 0.6;
    private static final double X_MAX = 0.9;
    private static final double Y_MIN = 0.1;
    private static final double Y_MAX = 1.0;

    private static final Color ARCH_RAINBOW_BLUISH = new Color(0, 127, 255);
    private static final Color ARCH_RAINBOW_REDDISH = new Color(255, 63, 0);
    private static final Color[] ARCH_RAINBOW_COLORS = { ARCH_RAINBOW_BLUISH, ARCH_RAINBOW_REDDISH};

    private static final Color[] ARCH_MAGENTA_COLORS = { SvUiConstants.SV_BND_MAGENTA, SvUiConstants.SV_BND_MAGENTA };

    private final Color[] archColors;

    LegendTranslocIcon(CircosTranslocColoringPref.TranslocColoringMode coloringMode) {
        archColors = decideArchColors(coloringMode);
    }

    /**
     * Returns one of the shared static arrays. Each has two entries, which the arch spacing in
     * paintIcon depends on.
     */
    private Color[] decideArchColors(CircosTranslocColoringPref.TranslocColoringMode coloringMode) {
        return (coloringMode == CircosTranslocColoringPref.TranslocColoringMode.MAGENTA) ? ARCH_MAGENTA_COLORS
                : ARCH_RAINBOW_COLORS;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        super.paintIcon(c, g, x, y);
        Graphics2D g2 = (Graphics2D) g;

        // Set rendering hints for maximum render quality
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        double xMin = x + X_MIN * getIconWidth();
        double xDif = x + X_DIF * getIconWidth();
        double xMax = x + X_MAX * getIconWidth();
        double yMin = y + Y_MIN * getIconHeight();
        double yMax = y + Y_MAX * getIconHeight();
        // Spacing is chosen so the last arch ends exactly at xMax. With width 20 and x = 0: xMin =
        // 2, xDif = 12, xMax = 18 and xInc = 6, giving arches over 2–12 and 8–18. A one-color
        // array would divide by zero and yield infinite spacing.
        double xInc = (xMax - xDif) / (archColors.length - 1);

        // Arches are drawn in array order, so each later one is painted over where it overlaps an
        // earlier one.
        for (Color color : archColors) {
            paintArch(g2, color, xMin, xDif, yMin, yMax);
            xMin += xInc;
            xDif += xInc;
        }

        // Draw a baseline as well.
        Line2D.Double baseLine = new Line2D.Double(x + X_MIN * getIconWidth(), yMax, xMax, yMax);
        g2.setColor(Color.DARK_GRAY);
        g2.draw(baseLine);
    }

    /**
     * Two quadratic curves meet at the peak (xCen, yMin). Each curve's control point sits 10% in
     * from its end at peak height, which makes the sides steep. For ends 2 and 12, the controls
     * are at 3 and 11 and the peak is at 7.
     */
    private void paintArch(Graphics2D g2, Color color, double xMin, double xMax, double yMin, double yMax) {
        Path2D.Double path  = new Path2D.Double();
        double xCen = 0.5 * (xMin + xMax);
        double xLo = 0.9 * xMin + 0.1 * xMax;
        double xHi = 0.1 * xMin + 0.9 * xMax;
        path.moveTo(xMin, yMax);
        path.quadTo(xLo, yMin, xCen, yMin);
        path.quadTo(xHi, yMin, xMax, yMax);
        g2.setColor(color);
        g2.draw(path);
    }

}
