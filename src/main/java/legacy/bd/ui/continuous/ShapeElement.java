/*
 * Paints one replaceable shape, given in global coordinates, by transforming it to pixels on every
 * paint. Colour, fill, stroke and antialiasing are read at paint time. Only setShape broadcasts,
 * so a change to the other settings shows only after something else repaints, such as
 * ViewerPanel.hardRepaint.
 */
package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A shape in global coordinates, filled with the fill colour and outlined with the colour; a null
 * colour leaves that part out, and a null shape draws nothing.
 */
public class ShapeElement<T extends Shape> extends ViewElementAdapter<T> {
    private T shape;
    private Color color = Color.BLACK;
    private Color fillColor;
    private Stroke stroke = new BasicStroke(1f);
    private boolean antialiased = true;

    public T getShape() {
        return shape;
    }

    public void setShape(T shape) {
        this.shape = shape;
        // Broadcast without relayout: a ViewerPanel redraws its scene image but does not
        // revalidate, even though the bounding box may have changed.
        broadcast(false);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setAntialiased(boolean antialiased) {
        this.antialiased = antialiased;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        if (shape == null) {
            return;
        }
        // The shape is transformed rather than the graphics, which keeps the stroke width in
        // pixels whatever the zoom.
        Shape displayShape = global2view.createTransformedShape(shape);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        // The fill comes first, so the outline is drawn over the fill's edge.
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(displayShape);
        }
        if (color != null) {
            g.setColor(color);
            g.setStroke(stroke);
            g.draw(displayShape);
        }
    }

    @Override
    public Rectangle2D boundingBox() {
        // The untransformed global bounds, without any allowance for the stroke width.
        return shape == null ? null : shape.getBounds2D();
    }
}
