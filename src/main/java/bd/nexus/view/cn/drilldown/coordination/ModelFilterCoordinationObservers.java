/*
 * Counts nested filtering runs and, while any run is active, sets the wait cursor on every
 * registered component. It remembers each component's own cursor and puts it back when the count
 * returns to zero. Start and end run on the event thread, either directly or queued, so the count
 * and cursors change in call order.
 */
package bd.nexus.view.cn.drilldown.coordination;

import java.awt.Component;
import java.awt.Cursor;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Shows a wait cursor over the registered root components while the events are being filtered
 * again, so a slow filter change is visible wherever the user is looking.
 */
public class ModelFilterCoordinationObservers {

    private final Map<String, Component> rootComponents = new LinkedHashMap<>();
    /**
     * A null value stands for a component with no cursor of its own; setting null back makes it
     * inherit from its parent again.
     */
    private final Map<Component, Cursor> savedCursors = new LinkedHashMap<>();
    private int busyCount = 0;

    /** A component registered under a name already used replaces the earlier one. */
    public void registerRootComponentForCursorChange(Component component, String name) {
        rootComponents.put(name, component);
        // A component registered in the middle of filtering gets the wait cursor at once.
        if (busyCount > 0) {
            showWaitCursor(component);
        }
    }

    /** Filtering has started; calls nest, and each must be matched by filteringEnded. */
    public void filteringStarted() {
        runOnEdt(() -> {
            // Only the first of nested starts changes cursors. Example: started, started, ended
            // leaves the count at 1 and the wait cursor up; the next ended restores the cursors.
            if (busyCount++ == 0) {
                rootComponents.values().forEach(this::showWaitCursor);
            }
        });
    }

    public void filteringEnded() {
        runOnEdt(() -> {
            // An unmatched end with the count already at zero is ignored, so the count never goes
            // negative.
            if (busyCount > 0 && --busyCount == 0) {
                savedCursors.forEach(Component::setCursor);
                savedCursors.clear();
            }
        });
    }

    private void showWaitCursor(Component component) {
        // putIfAbsent keeps the first saved cursor, so showing the wait cursor twice on one
        // component never records the wait cursor as its own.
        savedCursors.putIfAbsent(component, component.isCursorSet() ? component.getCursor() : null);
        component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
