/*
 * Holds four doubles, an interval and its limits, and tells ChangeListeners whenever any of them
 * changes. setInterval orders and clamps the two ends against the current limits before passing
 * them to setState. setState stores all four values without checking them, and it fires only when
 * at least one differs from before.
 */
package legacy.bd.ui.continuous;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * An interval low..high inside the limits min..max. Listeners hear of every change.
 */
public class ContinuousIntervalModel {
    private final EventListenerList listeners = new EventListenerList();
    private double min;
    private double low;
    private double high;
    private double max;

    public ContinuousIntervalModel() {
        // The default limits are 0..1, and the interval covers all of that range.
        this(0.0, 0.0, 1.0, 1.0);
    }

    public ContinuousIntervalModel(double min, double low, double high, double max) {
        this.min = min;
        this.low = low;
        this.high = high;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getLow() {
        return low;
    }

    public double getHigh() {
        return high;
    }

    public double getMax() {
        return max;
    }

    /**
     * Each end is clamped into min..max on its own, so an interval reaching past a limit gets
     * shorter. The ends may come in either order.
     */
    public void setInterval(double low, double high) {
        // Example: with limits 0..10, setInterval(12, -3) gives low max(0, min(10, -3)) = 0 and
        // high max(0, min(10, 12)) = 10.
        double newLow = Math.max(min, Math.min(max, Math.min(low, high)));
        double newHigh = Math.max(min, Math.min(max, Math.max(low, high)));
        setState(min, newLow, newHigh, max);
    }

    public void setState(double min, double low, double high, double max) {
        // Every value is compared exactly, so a repeated call with the same four values notifies
        // no one.
        if (min != this.min || low != this.low || high != this.high || max != this.max) {
            this.min = min;
            this.low = low;
            this.high = high;
            this.max = max;
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
                listener.stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }
}
