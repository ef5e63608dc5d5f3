/*
 * A number filter setting that also carries its allowed range and a display unit. Three
 * constructors let the display name default to the name and the unit default to null.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * A numeric threshold with the range it may take and the unit it is shown with (null for none).
 */
public class DoubleFilterValue extends EventFilterPreferenceValue<Double> {

    /**
     * Stored only to be reported; nothing in this class checks the value against the bounds.
     */
    private final double lowerBound;
    private final double upperBound;
    private final String unit;

    public DoubleFilterValue(PrefTree prefTree, String name, String displayName, boolean enabled, double value,
                             double lowerBound, double upperBound, String unit) {
        super(prefTree, name, displayName, enabled, value);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.unit = unit;
    }

    public DoubleFilterValue(PrefTree prefTree, String name, boolean enabled, double value,
                             double lowerBound, double upperBound, String unit) {
        // The display name is the same as the stored name.
        this(prefTree, name, name, enabled, value, lowerBound, upperBound, unit);
    }

    public DoubleFilterValue(PrefTree prefTree, String name, boolean enabled, double value,
                             double lowerBound, double upperBound) {
        // Same as the constructor above, with no unit.
        this(prefTree, name, name, enabled, value, lowerBound, upperBound, null);
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public String getUnit() {
        return unit;
    }
}
