/*
 * Base of the mouse tools. An enabled flag decides whether a ToolManager passes events to the
 * tool, and each tool must give a cursor and a feedback element. The shared limit helper clamps a
 * range into an interval model's bounds; both the pan and zoom tools use it.
 */
package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;

/**
 * A way of handling the mouse in a ViewerPanel. A ToolManager passes events only to enabled
 * tools and draws their feedback over the panel.
 */
public abstract class MouseTool extends ContinuousMouseAdapter {
    /**
     * Starts false, so a new tool gets no events until something enables it, for example a
     * ToolManager action.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public abstract Cursor getCursor();

    /**
     * What the tool draws over the panel, such as the area being dragged out.
     */
    protected abstract ViewElement feedback();

    /**
     * Moves low..high inside the limits without changing its width, or returns the limits when it
     * is wider. Null limits leave the range as it is.
     */
    static double[] limit(ContinuousIntervalModel limits, double low, double high) {
        if (limits == null) {
            return new double[]{low, high};
        }
        double width = high - low;
        // A range exactly as wide as the limits also lands here and snaps to them.
        if (width >= limits.getMax() - limits.getMin()) {
            return new double[]{limits.getMin(), limits.getMax()};
        }
        // Example with limits 0..100: range 90..110 gives shift 0 - 10 = -10, so 80..100; range
        // -5..15 gives shift 5 - 0 = 5, so 0..20. Both terms cannot be positive together, because
        // that needs a range wider than the limits, which the branch above handles.
        double shift = Math.max(0, limits.getMin() - low) - Math.max(0, high - limits.getMax());
        return new double[]{low + shift, high + shift};
    }
}
