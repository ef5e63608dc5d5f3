/*
 * Links SettableViews so that a range change in any one of them is copied to all the others on the
 * coordinated axes. Every view gets the same listener. When it fires, the coordinator copies the
 * source view's global rectangle to the rest through the public range setters, which also mark
 * those axes as explicitly set.
 */
package legacy.bd.ui.continuous;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * Keeps views showing the same global x range, y range or both: when one view changes, the
 * others follow it.
 */
public class ViewCoordinator {
    private final List<SettableView> views = new ArrayList<>();
    private final boolean coordinateX;
    private final boolean coordinateY;
    /**
     * The event source is cast to SettableView, since only views added here carry this listener.
     */
    private final ChangeListener viewListener = e -> viewChanged((SettableView) e.getSource());
    private boolean updating;

    public ViewCoordinator(SettableView view, boolean coordinateX, boolean coordinateY) {
        this(coordinateX, coordinateY);
        add(view);
    }

    public ViewCoordinator(Collection<? extends ViewerPanel> panels, boolean coordinateX, boolean coordinateY) {
        this(coordinateX, coordinateY);
        for (ViewerPanel panel : panels) {
            add(panel.getView());
        }
    }

    private ViewCoordinator(boolean coordinateX, boolean coordinateY) {
        this.coordinateX = coordinateX;
        this.coordinateY = coordinateY;
    }

    /**
     * The added view takes the ranges of the views already coordinated.
     */
    public void add(SettableView view) {
        if (!views.isEmpty()) {
            // Copies from the first view, so a newcomer adopts the group's ranges, and loses its
            // own, before it starts listening.
            follow(view, views.get(0).globalRect());
        }
        views.add(view);
        view.addChangeListener(viewListener);
    }

    private void viewChanged(SettableView source) {
        // The views changed here report back; those reports are ignored.
        if (updating) {
            return;
        }
        updating = true;
        try {
            Rectangle2D rect = source.globalRect();
            for (SettableView view : views) {
                if (view != source) {
                    follow(view, rect);
                }
            }
        } finally {
            updating = false;
        }
    }

    private void follow(SettableView view, Rectangle2D rect) {
        if (coordinateX) {
            // setGlobalXRange marks x as set, so a following panel no longer fits x to its scene;
            // an axis that is not coordinated keeps both its range and its fitting.
            view.setGlobalXRange(rect.getMinX(), rect.getMaxX());
        }
        if (coordinateY) {
            view.setGlobalYRange(rect.getMinY(), rect.getMaxY());
        }
    }
}
