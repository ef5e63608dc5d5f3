/*
 * Paints a scatter plot by pulling points from an Info cursor. paint asks the subclass for an Info
 * and calls seek until it fails, filling a square of side 2 * spotRad centred on each point. seek
 * advances the subclass's cursor and then has it pick the colour. Subclasses place each point
 * through setGlobalPosition, which applies the transform parts given to the Info constructor. The
 * sole colour ref, when set, overrides the per-point colours for a whole paint.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A scatter plot of square spots. Subclasses hand out an Info that walks the points to draw; a
 * point without a colour is left out, and points outside the view are skipped, or pinned to its
 * edge when shown outside on that axis.
 * A sole colour ref, when set, colours every point alike unless its colour is null, and hides
 * them all while it is not visible.
 */
public abstract class AbstractScatterElement extends ViewElementAdapter<Void> {
    private final boolean showOutsideX;
    private final boolean showOutsideY;
    private final double spotRad;
    private ColorRef soleColorRef;

    protected AbstractScatterElement(boolean showOutsideX, boolean showOutsideY, double spotRad) {
        this.showOutsideX = showOutsideX;
        this.showOutsideY = showOutsideY;
        this.spotRad = spotRad;
    }

    public void setSoleColorRef(ColorRef soleColorRef) {
        // A null ref returns to the colours the Info gives.
        this.soleColorRef = soleColorRef;
        broadcast(false);
    }

    /** Colours every point in soleColor. */
    public void setSoleColorRef(Color soleColor) {
        // The lambda supplies only getColor, so visibility comes from ColorRef's default
        // isVisible.
        setSoleColorRef(() -> soleColor);
    }

    /**
     * Returns an Info positioned before the first point to draw in the given view.
     */
    protected abstract Info getInfo(AffineTransform global2view, Rectangle viewRegion);

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        if (soleColorRef != null && !soleColorRef.isVisible()) {
            return;
        }
        // Read once per paint, so every point in one paint shares the same sole colour.
        Color soleColor = soleColorRef == null ? null : soleColorRef.getColor();
        double minX = viewRegion.getMinX();
        double maxX = viewRegion.getMaxX();
        double minY = viewRegion.getMinY();
        double maxY = viewRegion.getMaxY();
        // One rectangle is reused for every spot, so no rectangle is allocated per point.
        Rectangle2D.Double spot = new Rectangle2D.Double(0, 0, 2 * spotRad, 2 * spotRad);
        Color current = null;
        Info info = getInfo(global2view, viewRegion);
        while (info.seek()) {
            double x = info.x;
            double y = info.y;
            // The region's edges count as inside. With x from 0 to 100 and a point at 130,
            // showOutsideX moves the point to 100, where half its spot lies outside the region;
            // without showOutsideX the point is skipped.
            if (x < minX || x > maxX) {
                if (!showOutsideX) {
                    continue;
                }
                x = Math.max(minX, Math.min(maxX, x));
            }
            if (y < minY || y > maxY) {
                if (!showOutsideY) {
                    continue;
                }
                y = Math.max(minY, Math.min(maxY, y));
            }
            Color color = soleColor != null ? soleColor : info.color;
            if (color == null) {
                continue;
            }
            // Colours are compared by reference, so setColor runs only when the Info hands out a
            // different Color object.
            if (color != current) {
                g.setColor(color);
                current = color;
            }
            spot.x = x - spotRad;
            spot.y = y - spotRad;
            g.fill(spot);
        }
    }

    /**
     * Walks the points to draw, leaving the current point's index, display position (x, y) and
     * colour in the fields.
     */
    public abstract static class Info {
        protected final double scaleX;
        protected final double shearX;
        protected final double translateX;
        protected final double scaleY;
        protected final double shearY;
        protected final double translateY;
        /**
         * -1 marks the cursor as sitting before the first point.
         */
        protected int index = -1;
        protected double x;
        protected double y;
        protected Color color;

        /**
         * The parts of the global-to-display transform: x' = scaleX x + shearX y + translateX and
         * y' = shearY x + scaleY y + translateY.
         */
        protected Info(double scaleX, double shearX, double translateX,
                       double scaleY, double shearY, double translateY) {
            this.scaleX = scaleX;
            this.shearX = shearX;
            this.translateX = translateX;
            this.scaleY = scaleY;
            this.shearY = shearY;
            this.translateY = translateY;
        }

        /**
         * Moves to the next point, setting index and the display position; false when there are
         * no more.
         */
        protected abstract boolean advance();

        /**
         * Sets color for the point advance has just moved to.
         */
        protected abstract void updateColorForSeek();

        final boolean seek() {
            // When advance fails, the colour is left untouched.
            if (!advance()) {
                return false;
            }
            updateColorForSeek();
            return true;
        }

        protected void setGlobalPosition(double globalX, double globalY) {
            x = scaleX * globalX + shearX * globalY + translateX;
            // With scaleX 2, shearX 0 and translateX 10, a global x of 3 lands at display x 16.
            y = shearY * globalX + scaleY * globalY + translateY;
        }
    }
}
