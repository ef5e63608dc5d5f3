/*
 * Groups view elements into one element. Painting, layout, picking and the bounding box go through
 * the list in order, while tooltips and cursors come from the topmost element that offers one.
 * Changes reported by children are broadcast again with the same relayout flag, but the scene
 * subscribes to its children only while it has listeners of its own. addElement and clear are
 * package-level, for CompositeViewElement, and both broadcast without relayout.
 */
package legacy.bd.ui.continuous;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Elements painted in list order, so later ones lie on top. The scene covers the union of their
 * bounding boxes and passes their changes on to its own listeners.
 */
public class SceneElement extends ViewElementAdapter<Object> {
    /**
     * Package-visible and changed by addElement and clear; the list belongs to the scene and is
     * not the caller's list.
     */
    final List<ViewElement> elements;
    /**
     * A single listener instance is registered on every child, so it can be removed from each
     * child again.
     */
    private final ViewElementListener childListener = e -> broadcast(e.isRelayout());

    public SceneElement(List<? extends ViewElement> elements) {
        // Copied, so later changes to the caller's list do not reach the scene.
        this.elements = new ArrayList<>(elements);
    }

    public SceneElement(ViewElement[] elements) {
        this(Arrays.asList(elements));
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        for (ViewElement element : elements) {
            // Each element gets its own graphics, so colours, strokes and hints do not leak.
            Graphics2D elementGraphics = (Graphics2D) g.create();
            element.paint(elementGraphics, global2view, viewRegion, updateRegion);
            elementGraphics.dispose();
        }
    }

    @Override
    public Rectangle2D boundingBox() {
        Rectangle2D result = null;
        for (ViewElement element : elements) {
            Rectangle2D box = element.boundingBox();
            if (box != null) {
                if (result == null) {
                    result = (Rectangle2D) box.clone();
                } else {
                    // The union is written into result, a clone of the first box, so the first
                    // child's rectangle is never altered here.
                    Rectangle2D.union(result, box, result);
                }
            }
        }
        return result;
    }

    @Override
    public void doLayout(AffineTransform global2view, Rectangle viewRegion) {
        for (ViewElement element : elements) {
            element.doLayout(global2view, viewRegion);
        }
    }

    @Override
    public Object pick(double x, double y, AffineTransform global2view, Rectangle viewRegion) {
        Object result = null;
        // Every element picks so each updates its hover state; the topmost hit is returned.
        for (ViewElement element : elements) {
            Object picked = element.pick(x, y, global2view, viewRegion);
            if (picked != null) {
                result = picked;
            }
        }
        return result;
    }

    @Override
    public String getToolTipText() {
        // Searched from the end because later elements are painted on top; the first non-null text
        // wins.
        for (int i = elements.size() - 1; i >= 0; i--) {
            String text = elements.get(i).getToolTipText();
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Override
    public Cursor getCursor() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            Cursor cursor = elements.get(i).getCursor();
            if (cursor != null) {
                return cursor;
            }
        }
        return null;
    }

    /**
     * The scene listens to its elements only while someone listens to it, so elements shared by
     * many scenes do not keep the unused ones alive.
     */
    @Override
    public void addViewElementListener(ViewElementListener listener) {
        // Children are subscribed only when the first listener arrives, so each child holds
        // childListener at most once.
        if (!isObserved()) {
            for (ViewElement element : elements) {
                element.addViewElementListener(childListener);
            }
        }
        super.addViewElementListener(listener);
    }

    @Override
    public void removeViewElementListener(ViewElementListener listener) {
        super.removeViewElementListener(listener);
        // Once the last listener has gone, the scene detaches from every child.
        if (!isObserved()) {
            for (ViewElement element : elements) {
                element.removeViewElementListener(childListener);
            }
        }
    }

    void addElement(ViewElement element) {
        elements.add(element);
        // A new child is subscribed only while the scene itself is observed, the same rule
        // addViewElementListener follows.
        if (isObserved()) {
            element.addViewElementListener(childListener);
        }
        // Broadcast without relayout, so a ViewerPanel redraws its scene image but does not
        // revalidate.
        broadcast(false);
    }

    void clear() {
        // Children are detached before the list is emptied, while they can still be reached.
        for (ViewElement element : elements) {
            element.removeViewElementListener(childListener);
        }
        elements.clear();
        broadcast(false);
    }
}
