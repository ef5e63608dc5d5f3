/*
 * Holds a global rectangle, a display rectangle and the affine transform between them. The
 * transform is rebuilt and listeners are notified after every change that has an effect. All range
 * setters go through setRanges, which orders the ends and ignores calls that change nothing. The
 * flags xRangeSet and yRangeSet record which axes were set explicitly, so fit leaves those axes
 * alone. Getters return copies, so callers cannot change the view's state through them.
 */
package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A view whose global and display rectangles can be changed. Every change notifies the change
 * listeners with this view as the event source. An inverted axis runs from the right (or bottom)
 * edge of the display, so with an inverted y larger values are drawn higher up.
 */
public class SettableView implements View {
    private final EventListenerList listeners = new EventListenerList();
    private final boolean invertX;
    private final boolean invertY;
    /**
     * Starts as the unit square, so the scales are finite before any range is set.
     */
    private final Rectangle2D.Double globalRect = new Rectangle2D.Double(0, 0, 1, 1);
    private final Rectangle displayRect = new Rectangle();
    /**
     * Rebuilt by updateTransform in the constructor and after every change; callers only ever
     * receive copies.
     */
    private AffineTransform global2display;
    /**
     * Whether a range was set through the public setters. ViewerPanel fits only the other axes to
     * its scene.
     */
    boolean xRangeSet;
    boolean yRangeSet;

    public SettableView() {
        this(false, false);
    }

    public SettableView(boolean invertX, boolean invertY) {
        this.invertX = invertX;
        this.invertY = invertY;
        updateTransform();
    }

    @Override
    public Rectangle2D globalRect() {
        return (Rectangle2D) globalRect.clone();
    }

    @Override
    public Rectangle displayRect() {
        return new Rectangle(displayRect);
    }

    @Override
    public AffineTransform global2display() {
        return new AffineTransform(global2display);
    }

    @Override
    public double displayToGlobalX(double x) {
        // Inverts the transform along x by taking the fraction of the display width, flipped when
        // x is inverted. Example: with display x 10..110 and global 100..200, pixel 35 gives
        // fraction 0.25 and global 125, or 175 when inverted.
        double fraction = (x - displayRect.x) / displayRect.width;
        return globalRect.x + (invertX ? 1.0 - fraction : fraction) * globalRect.width;
    }

    @Override
    public double displayToGlobalY(double y) {
        double fraction = (y - displayRect.y) / displayRect.height;
        return globalRect.y + (invertY ? 1.0 - fraction : fraction) * globalRect.height;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void setGlobalRect(Rectangle2D rect) {
        // Marks both axes as set, so fit never changes either of them afterwards.
        xRangeSet = true;
        yRangeSet = true;
        setRanges(rect.getMinX(), rect.getMaxX(), rect.getMinY(), rect.getMaxY());
    }

    /**
     * The ends may come in either order.
     */
    public void setGlobalXRange(double x1, double x2) {
        xRangeSet = true;
        setRanges(x1, x2, globalRect.getMinY(), globalRect.getMaxY());
    }

    /**
     * The ends may come in either order.
     */
    public void setGlobalYRange(double y1, double y2) {
        yRangeSet = true;
        setRanges(globalRect.getMinX(), globalRect.getMaxX(), y1, y2);
    }

    public void setDisplayRect(Rectangle rect) {
        // An equal rectangle returns early, so a resize to the same bounds fires nothing.
        if (!displayRect.equals(rect)) {
            displayRect.setBounds(rect);
            changed();
        }
    }

    /**
     * Takes the ranges of the axes that were never set explicitly from the given rectangle; an
     * axis on which the rectangle has no extent is left alone.
     */
    void fit(Rectangle2D rect) {
        // A zero-width or zero-height rectangle, such as the box around a single point, would give
        // an infinite scale, so that axis keeps its range.
        boolean fitX = !xRangeSet && rect.getWidth() > 0;
        boolean fitY = !yRangeSet && rect.getHeight() > 0;
        setRanges(fitX ? rect.getMinX() : globalRect.getMinX(),
                fitX ? rect.getMaxX() : globalRect.getMaxX(),
                fitY ? rect.getMinY() : globalRect.getMinY(),
                fitY ? rect.getMaxY() : globalRect.getMaxY());
    }

    private void setRanges(double x1, double x2, double y1, double y2) {
        // Example: setRanges(5, 2, 0, 1) stores x 2 with width 3.
        double minX = Math.min(x1, x2);
        double minY = Math.min(y1, y2);
        double width = Math.abs(x2 - x1);
        double height = Math.abs(y2 - y1);
        // Unchanged ranges notify no one.
        if (minX != globalRect.x || minY != globalRect.y
                || width != globalRect.width || height != globalRect.height) {
            globalRect.setRect(minX, minY, width, height);
            changed();
        }
    }

    private void changed() {
        // The transform is rebuilt before listeners run, so they see the new mapping.
        updateTransform();
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    private void updateTransform() {
        // Each scale is pixels per global unit on its axis, so x and y can be scaled differently.
        double scaleX = displayRect.width / globalRect.width;
        double scaleY = displayRect.height / globalRect.height;
        // Example: global x 100..200 on display x 10..110 gives scale 1 and translation -90; an
        // inverted axis puts 100 at 110 instead.
        double translateX = invertX
                ? displayRect.x + displayRect.width + globalRect.x * scaleX
                : displayRect.x - globalRect.x * scaleX;
        // Example for an inverted y: global y 0..50 on display y 20..120 gives scale 2 and
        // translation 120, so y 0 lands at pixel 120 and y 50 at pixel 20.
        double translateY = invertY
                ? displayRect.y + displayRect.height + globalRect.y * scaleY
                : displayRect.y - globalRect.y * scaleY;
        global2display = new AffineTransform(invertX ? -scaleX : scaleX, 0, 0,
                invertY ? -scaleY : scaleY, translateX, translateY);
    }
}
