/*
 * Draws an unbounded straight line. It maps the two defining points to pixels and then draws a
 * segment long enough to cross the visible region in both directions.
 */
package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * The line through two global points, drawn across the whole view. It adds nothing to the
 * bounding box.
 */
public class InfiniteLineElement extends ViewElementAdapter<Void> {
    /**
     * A shared dashed stroke, 1 pixel wide with 5-pixel dashes and gaps. The element itself always
     * draws with the solid stroke built from its line width.
     */
    public static final Stroke DASH_STROKE_5_5 = new BasicStroke(1f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[]{5f, 5f}, 0f);

    private final double[] points;
    private final Color color;
    private final Stroke stroke;

    public InfiniteLineElement(double x1, double y1, double x2, double y2, Color color) {
        this(x1, y1, x2, y2, color, 1f);
    }

    /**
     * A width of 0 draws the thinnest line the device can show.
     */
    public InfiniteLineElement(double x1, double y1, double x2, double y2, Color color, float lineWidth) {
        this.points = new double[]{x1, y1, x2, y2};
        this.color = color;
        this.stroke = new BasicStroke(lineWidth);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        double[] p = new double[4];
        // Both points are mapped to pixels in one call, so the direction is taken after scaling
        // and stays correct when the x and y scales differ.
        global2view.transform(points, 0, p, 0, 2);
        double dx = p[2] - p[0];
        double dy = p[3] - p[1];
        double length = Math.hypot(dx, dy);
        // Two points that land on the same pixel position define no direction, so nothing is
        // drawn.
        if (length == 0) {
            return;
        }
        // Extending the line from its first point by this much in both directions crosses the
        // whole view region.
        double reach = Math.hypot(viewRegion.width, viewRegion.height)
                + Math.hypot(p[0] - viewRegion.getCenterX(), p[1] - viewRegion.getCenterY());
        // The unit direction is scaled by reach: for points mapped to (0,0) and (3,4) with reach
        // 100, the segment runs from (-60,-80) to (60,80).
        double ux = dx / length * reach;
        double uy = dy / length * reach;
        g.setColor(color);
        g.setStroke(stroke);
        g.draw(new Line2D.Double(p[0] - ux, p[1] - uy, p[0] + ux, p[1] + uy));
    }
}
