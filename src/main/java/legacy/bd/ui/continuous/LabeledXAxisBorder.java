/*
 * A border for a ViewerPanel that reserves fixed insets and paints, along the bottom of the plot's
 * display rectangle, an axis line, tick marks and labels. Their places come from the panel's
 * current global-to-display transform. The view is read on every paint, so the axis follows
 * zooming and panning without any listener. Labels are tried left to right in array order and are
 * skipped when the display edges would clip them or when they would crowd the last label drawn.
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

import javax.swing.border.AbstractBorder;

/**
 * Draws an x axis under the plot of the ViewerPanel it borders: tick marks at the tick locations
 * and each label centred on its global x position. Labels that would overlap the one before are
 * left out.
 */
public class LabeledXAxisBorder extends AbstractBorder {
    private static final int TICK_LENGTH = 4;
    private static final int LABEL_GAP = 2;

    private final Insets insets;
    private final String[] labels;
    private final double[] positions;
    private final double[] tickLocs;

    public LabeledXAxisBorder(Insets insets, String[] labels, double[] positions, double[] tickLocs) {
        // The insets are copied so the caller cannot resize the border later; the arrays are kept
        // as given. positions[i] places labels[i], so positions must be at least as long as
        // labels.
        this.insets = (Insets) insets.clone();
        this.labels = labels;
        this.positions = positions;
        this.tickLocs = tickLocs;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Works only on a ViewerPanel; any other component fails this cast.
        View view = ((ViewerPanel) c).getView();
        Rectangle display = view.displayRect();
        AffineTransform global2display = view.global2display();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(c.getForeground());
        // The axis lies on the bottom edge of the display rectangle, where the bottom inset
        // begins, so ticks and labels are drawn inside that inset.
        double axisY = display.getMaxY();
        g2.draw(new Line2D.Double(display.getMinX(), axisY, display.getMaxX(), axisY));

        for (double tick : tickLocs) {
            double tickX = toDisplayX(global2display, tick);
            // Ticks outside the display's x range are skipped rather than drawn over the side
            // insets.
            if (tickX >= display.getMinX() && tickX <= display.getMaxX()) {
                g2.draw(new Line2D.Double(tickX, axisY, tickX, axisY + TICK_LENGTH));
            }
        }

        FontMetrics metrics = g2.getFontMetrics();
        // The baseline sits below the tick marks: with an ascent of 10 it lies 4 + 2 + 10 = 16
        // pixels under the axis.
        float baseline = (float) (axisY + TICK_LENGTH + LABEL_GAP + metrics.getAscent());
        double lastRight = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < labels.length; i++) {
            int labelWidth = metrics.stringWidth(labels[i]);
            double left = toDisplayX(global2display, positions[i]) - labelWidth / 2.0;
            // A label must start after lastRight, which leaves at least LABEL_GAP pixels between
            // drawn labels. A skipped label does not move lastRight, so the next label is compared
            // with the last one actually drawn.
            if (left >= display.getMinX() && left + labelWidth <= display.getMaxX() && left > lastRight) {
                g2.drawString(labels[i], (float) left, baseline);
                lastRight = left + labelWidth + LABEL_GAP;
            }
        }
        g2.dispose();
    }

    private static double toDisplayX(AffineTransform global2display, double globalX) {
        // Uses only the x scale and translation, which is exact for SettableView transforms
        // because they contain no shear or rotation.
        return global2display.getScaleX() * globalX + global2display.getTranslateX();
    }
}
