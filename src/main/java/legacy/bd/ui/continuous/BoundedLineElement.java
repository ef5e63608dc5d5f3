/*
 * Draws a fixed segment stored in global coordinates, mapping its endpoints into the view at every
 * paint and colouring it from a ColorRef. The Color constructor wraps a fixed colour in a
 * ColorRef.
 */
package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The segment between two global points.
 */
public class BoundedLineElement extends ViewElementAdapter<Void> {
    private final Line2D line;
    private final ColorRef colorRef;
    private final Stroke stroke;

    public BoundedLineElement(double x1, double y1, double x2, double y2, Color color, Stroke stroke) {
        // The cast gives the lambda a target type and picks the constructor that takes a Stroke.
        this(x1, y1, x2, y2, (ColorRef) () -> color, stroke);
    }

    /**
     * The colour is read at every paint, and nothing is drawn while it is hidden or null.
     */
    public BoundedLineElement(double x1, double y1, double x2, double y2, ColorRef colorRef, float lineWidth) {
        this(x1, y1, x2, y2, colorRef, new BasicStroke(lineWidth));
    }

    private BoundedLineElement(double x1, double y1, double x2, double y2, ColorRef colorRef, Stroke stroke) {
        this.line = new Line2D.Double(x1, y1, x2, y2);
        this.colorRef = colorRef;
        this.stroke = stroke;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        Color color = colorRef.getColor();
        if (color == null || !colorRef.isVisible()) {
            return;
        }
        double[] p = {line.getX1(), line.getY1(), line.getX2(), line.getY2()};
        // Transforming the endpoints, rather than setting the transform on g, keeps the stroke
        // width in display pixels however far the view is zoomed.
        global2view.transform(p, 0, p, 0, 2);
        g.setColor(color);
        g.setStroke(stroke);
        g.draw(new Line2D.Double(p[0], p[1], p[2], p[3]));
    }

    @Override
    public Rectangle2D boundingBox() {
        // In global coordinates, without the stroke's width.
        return line.getBounds2D();
    }
}
