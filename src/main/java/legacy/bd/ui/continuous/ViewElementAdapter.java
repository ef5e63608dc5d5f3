/*
 * A base class that supplies do-nothing defaults for ViewElement together with the listener list.
 * Subclasses implement paint, override the bounding box, picking, tooltip or cursor as they need,
 * and call broadcast to notify listeners. isObserved lets composites such as SceneElement
 * subscribe to their children only while they are being observed.
 */
package legacy.bd.ui.continuous;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * A view element with no extent, nothing to pick and no layout; subclasses paint and override
 * what they need, and call broadcast when their display changes.
 */
public abstract class ViewElementAdapter<T> implements ViewElement<T> {
    /**
     * Copy-on-write, so a listener may add or remove listeners, itself included, while broadcast
     * is iterating.
     */
    private final List<ViewElementListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Rectangle2D boundingBox() {
        return null;
    }

    @Override
    public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
        // An element painted straight from its data has no layout to compute.
    }

    @Override
    public T pick(double x, double y, AffineTransform global2view, Rectangle viewRegion) {
        return null;
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Cursor getCursor() {
        return null;
    }

    @Override
    public void addViewElementListener(ViewElementListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice and must be removed
        // twice.
        listeners.add(listener);
    }

    @Override
    public void removeViewElementListener(ViewElementListener listener) {
        listeners.remove(listener);
    }

    protected boolean isObserved() {
        return !listeners.isEmpty();
    }

    /**
     * Tells the listeners that the element looks different; relayout means its size or layout
     * changed too.
     */
    protected void broadcast(boolean relayout) {
        // One event is shared by all listeners and carries this element as its source.
        ViewElementChangedEvent event = new ViewElementChangedEvent(this, relayout);
        for (ViewElementListener listener : listeners) {
            listener.displayStateChanged(event);
        }
    }
}
