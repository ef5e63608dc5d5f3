/*
 * An element that paints nothing but can reserve a global rectangle in a scene's bounding box, so
 * a view fitted to that scene includes the area.
 */
package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draws nothing. Given a rectangle, it widens the scene's bounding box to cover it.
 */
public class EmptyViewElement extends ViewElementAdapter<Void> {
    private final Rectangle2D bounds;

    public EmptyViewElement() {
        this.bounds = null;
    }

    public EmptyViewElement(Rectangle2D bounds) {
        // The rectangle is copied, so later changes to the caller's rectangle do not move the
        // reserved area; it must not be null.
        this.bounds = (Rectangle2D) bounds.clone();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // Only holds space; there is nothing to draw.
    }

    @Override
    public Rectangle2D boundingBox() {
        // A fresh copy is returned on every call, so callers cannot change the stored box.
        return bounds == null ? null : (Rectangle2D) bounds.clone();
    }
}
