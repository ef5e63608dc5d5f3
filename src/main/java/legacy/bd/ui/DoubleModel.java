/*
 * Holds one double and notifies registered change listeners whenever setValue stores a different
 * value. The public constructor makes a model that clamps out-of-range values. The two factories
 * leave one side unbounded by an infinity and make setValue throw instead. Every constructor
 * stores its starting value as given, without that check.
 */
package legacy.bd.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A double value within bounds. A value set outside the bounds is clamped to them, or, for the
 * vetoable models, rejected with an IllegalArgumentException.
 */
public class DoubleModel {

    private final EventListenerList listeners = new EventListenerList();
    private final double minimum;
    private final double maximum;
    private final boolean vetoable;
    private double value;

    public DoubleModel(double value, double minimum, double maximum) {
        this(value, minimum, maximum, false);
    }

    private DoubleModel(double value, double minimum, double maximum, boolean vetoable) {
        this.value = value;
        this.minimum = minimum;
        this.maximum = maximum;
        this.vetoable = vetoable;
    }

    public static DoubleModel vetoableLowerOnly(double value, double minimum) {
        return new DoubleModel(value, minimum, Double.POSITIVE_INFINITY, true);
    }

    public static DoubleModel vetoableUpperOnly(double value, double maximum) {
        return new DoubleModel(value, Double.NEGATIVE_INFINITY, maximum, true);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double newValue) {
        if (newValue < minimum || newValue > maximum) {
            if (vetoable) {
                // The value stays unchanged and no listener is called when the set is refused.
                throw new IllegalArgumentException(
                        newValue + " is outside [" + minimum + ", " + maximum + "]");
            }
            // With bounds [0, 10], 12 becomes 10 and -3 becomes 0.
            newValue = Math.max(minimum, Math.min(maximum, newValue));
        }
        // Double.compare sees 0.0 and -0.0 as different and NaN as equal to itself, so listeners
        // hear a sign change of zero but not a repeated NaN.
        if (Double.compare(newValue, value) != 0) {
            value = newValue;
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }
}
