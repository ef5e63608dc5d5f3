/*
 * The interface for anything a ViewerPanel draws. Each paint receives the global-to-pixel
 * transform. The bounding box, picking, tooltip and cursor let the panel fit its view and respond
 * to the pointer, and listeners hear when the element needs repainting.
 */
package legacy.bd.ui.continuous;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Something drawn in a ViewerPanel. Positions are global coordinates that global2view maps to
 * pixels; viewRegion is the visible pixel area and updateRegion the part being repainted.
 *
 * @param <T> what pick finds under a point
 */
public interface ViewElement<T> {

    /**
     * Both ViewerPanel and SceneElement pass a graphics created for this one call, so the element
     * may change its settings freely.
     */
    void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion);

    /**
     * The global area the element covers, or null when it has no extent of its own.
     */
    Rectangle2D boundingBox();

    /**
     * Called before painting and whenever the view changes, so pixel-dependent layout can be
     * computed.
     */
    void doLayout(AffineTransform global2view, Rectangle viewRegion);

    /**
     * Returns what lies under the display point (x, y), or null. The pointer moving over the
     * element picks, so the tooltip and cursor below describe the last picked point.
     */
    T pick(double x, double y, AffineTransform global2view, Rectangle viewRegion);

    String getToolTipText();

    Cursor getCursor();

    /**
     * Listeners receive a ViewElementChangedEvent when the element's look changes, with a relayout
     * flag when its size or layout changed as well.
     */
    void addViewElementListener(ViewElementListener listener);

    void removeViewElementListener(ViewElementListener listener);
}
