/*
 * Adapts a ContinuousIntervalModel to Swing's BoundedRangeModel so a scroll bar can pan and resize
 * the interval. The integer minimum, maximum and adjusting flag are stored here, while value and
 * extent are computed from the interval on every call. All setters go through setRangeProperties,
 * which turns ticks back into units and writes the result through setInterval. Listeners here hear
 * both changes of the wrapped model and changes made only to the tick range or the adjusting flag.
 */
package legacy.bd.ui.continuous;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Shows an interval model as whole ticks, for a scroll bar: the model's min..max spans the tick
 * range, and value and extent are the interval's low end and width. For example, with 1024 ticks
 * over 0..2048 the interval 512..1024 is value 256 and extent 256.
 */
public class ContinuousWrappedBoundedRangeModel implements BoundedRangeModel {
    private final EventListenerList listeners = new EventListenerList();
    private final ContinuousIntervalModel model;
    private int minimum;
    private int maximum;
    private boolean valueIsAdjusting;

    public ContinuousWrappedBoundedRangeModel(ContinuousIntervalModel model, int ticks) {
        this.model = model;
        this.minimum = 0;
        this.maximum = ticks;
        // Any change of the interval, whether made here or elsewhere, reaches this model's
        // listeners, so a scroll bar follows zooms made by other means.
        model.addChangeListener(e -> fireStateChanged());
    }

    /**
     * Ticks per global unit: for example, 1024 ticks over 0..2048 gives 0.5.
     */
    private double ticksPerUnit() {
        return (maximum - minimum) / (model.getMax() - model.getMin());
    }

    @Override
    public int getMinimum() {
        return minimum;
    }

    @Override
    public void setMinimum(int newMinimum) {
        if (newMinimum != minimum) {
            minimum = newMinimum;
            fireStateChanged();
        }
    }

    @Override
    public int getMaximum() {
        return maximum;
    }

    @Override
    public void setMaximum(int newMaximum) {
        if (newMaximum != maximum) {
            maximum = newMaximum;
            fireStateChanged();
        }
    }

    @Override
    public int getValue() {
        // The low end is measured from the model's min and rounded to the nearest tick: low 512 at
        // 0.5 ticks per unit gives value 256.
        return minimum + (int) Math.round((model.getLow() - model.getMin()) * ticksPerUnit());
    }

    @Override
    public void setValue(int newValue) {
        setRangeProperties(newValue, getExtent(), minimum, maximum, valueIsAdjusting);
    }

    @Override
    public void setValueIsAdjusting(boolean b) {
        setRangeProperties(getValue(), getExtent(), minimum, maximum, b);
    }

    @Override
    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    @Override
    public int getExtent() {
        // The width is rounded on its own, so value + extent can differ by one tick from the
        // rounded high end.
        return (int) Math.round((model.getHigh() - model.getLow()) * ticksPerUnit());
    }

    @Override
    public void setExtent(int newExtent) {
        setRangeProperties(getValue(), newExtent, minimum, maximum, valueIsAdjusting);
    }

    /**
     * An unchanged extent keeps the interval's exact width, so scrolling does not alter the zoom
     * through rounding.
     */
    @Override
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
        // Measured before the tick range is replaced, so the extent is compared against the old
        // ticks.
        boolean sameExtent = extent == getExtent();
        boolean changed = min != minimum || max != maximum || adjusting != valueIsAdjusting;
        minimum = min;
        maximum = max;
        valueIsAdjusting = adjusting;
        // Uses the new minimum and maximum stored just above.
        double unitsPerTick = 1.0 / ticksPerUnit();
        double width = sameExtent ? model.getHigh() - model.getLow() : extent * unitsPerTick;
        // Example: value 300 at 0.5 ticks per unit, with model min 0, gives low 600.
        double low = model.getMin() + (value - minimum) * unitsPerTick;
        // Keeps the whole width inside min..max by moving low instead of shrinking the interval: a
        // width of 512 in 0..2048 caps low at 1536.
        low = Math.max(model.getMin(), Math.min(low, model.getMax() - width));
        // Writing the interval fires through the wrapped model, whose listener then notifies this
        // model's listeners. Only when the interval stays the same does a tick-range or adjusting
        // change need a direct notification.
        if (low != model.getLow() || low + width != model.getHigh()) {
            model.setInterval(low, low + width);
        } else if (changed) {
            fireStateChanged();
        }
    }

    @Override
    public void addChangeListener(ChangeListener x) {
        listeners.add(ChangeListener.class, x);
    }

    @Override
    public void removeChangeListener(ChangeListener x) {
        listeners.remove(ChangeListener.class, x);
    }

    private void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
