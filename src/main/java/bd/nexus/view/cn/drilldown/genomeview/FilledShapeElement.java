/*
 * Holds one shape in global coordinates and its fill colour. The bounding box is the shape's own,
 * and paint maps the shape into view coordinates with the given transform before filling it, so
 * the shape scales and pans with the view.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * A shape in global coordinates filled with one colour, such as a highlighted region.
 */
class FilledShapeElement extends ViewElementAdapter<Void> {
    private final Shape shape;
    final Color c;

    FilledShapeElement(Shape shape, Color c) {
        this.shape = shape;
        this.c = c;
    }

    @Override
    public Rectangle2D boundingBox() {
        return shape.getBounds2D();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // The colour is set on the shared Graphics2D and is still set after paint returns.
        g.setColor(c);
        g.fill(global2view.createTransformedShape(shape));
    }
}
