/*
 * Paints a numbered y axis along the left edge of a View's display rectangle. At each paint it
 * reads the view's display rectangle, global rectangle and transform, and ignores the position
 * Swing passes in. tickStep turns the global span covered by approximatePixelsPerTick pixels into
 * a round step. The loop then draws a tick and a right-aligned label at each multiple of that step
 * within the global y range. The insets, copied at construction, reserve space for the labels.
 */
package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Draws a y axis left of the view's display area, with ticks and numbers at round values about
 * approximatePixelsPerTick apart.
 */
public class BasicYAxisBorder extends AbstractBorder {
    private static final int TICK_LENGTH = 4;
    private static final int LABEL_GAP = 2;

    private final View view;
    private final Insets insets;
    private final double approximatePixelsPerTick;

    public BasicYAxisBorder(View view, Insets insets, double approximatePixelsPerTick) {
        this.view = view;
        // Copied so that later changes to the caller's Insets do not move the border.
        this.insets = (Insets) insets.clone();
        this.approximatePixelsPerTick = approximatePixelsPerTick;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the Insets object passed in instead of allocating a new one.
        insets.set(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Rectangle display = view.displayRect();
        Rectangle2D global = view.globalRect();
        // An empty height would make the raw step zero or infinite, and tickStep cannot use the
        // logarithm of either.
        if (display.height <= 0 || global.getHeight() <= 0) {
            return;
        }
        AffineTransform global2display = view.global2display();
        // Drawing on a copy keeps the colour change from leaking into the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(c.getForeground());
        double axisX = display.getMinX();
        g2.draw(new Line2D.Double(axisX, display.getMinY(), axisX, display.getMaxY()));

        // A global height of 10 over 200 pixels, at 40 pixels per tick, gives a raw step of 2 and
        // a step of 2.
        double step = tickStep(global.getHeight() * approximatePixelsPerTick / display.height);
        // Enough decimals to show the step: 0.5 gives 1 decimal and 20 gives 0.
        int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
        FontMetrics metrics = g2.getFontMetrics();
        // Indices of the first and last multiples of step inside the range: y from 0.3 to 3.7 with
        // step 1 gives 1 to 3.
        double first = Math.ceil(global.getMinY() / step);
        double last = Math.floor(global.getMaxY() / step);
        for (double i = first; i <= last; i++) {
            double value = i * step;
            // Only the transform's y scale and translation are used, so a tick's height depends on
            // its value alone.
            double tickY = global2display.getScaleY() * value + global2display.getTranslateY();
            g2.draw(new Line2D.Double(axisX - TICK_LENGTH, tickY, axisX, tickY));
            // Adding 0.0 turns -0.0 into 0.0, so the zero tick is not labelled "-0".
            String label = String.format("%." + decimals + "f", value + 0.0);
            float labelX = (float) (axisX - TICK_LENGTH - LABEL_GAP - metrics.stringWidth(label));
            // Adding half of ascent minus descent centres the digits vertically on the tick.
            float baseline = (float) (tickY + (metrics.getAscent() - metrics.getDescent()) / 2.0);
            g2.drawString(label, labelX, baseline);
        }
        g2.dispose();
    }

    /**
     * The smallest of 1, 2 or 5 times a power of ten that is at least the raw step, so 0.3 gives
     * 0.5 and 13 gives 20.
     */
    private static double tickStep(double rawStep) {
        double power = Math.pow(10, Math.floor(Math.log10(rawStep)));
        // fraction lies in [1, 10), so a raw step of 7 gives power 1, fraction 7 and a step of 10.
        double fraction = rawStep / power;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * power;
    }
}
