/*
 * A whole-number filter setting with a display unit; the display name defaults to the name.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * A whole-number threshold with the unit it is shown with (null or "" for none).
 */
public class LongFilterValue extends EventFilterPreferenceValue<Long> {

    private final String unit;

    public LongFilterValue(PrefTree prefTree, String name, String displayName, boolean enabled, long value, String unit) {
        // The long argument is boxed to Long for the generic value.
        super(prefTree, name, displayName, enabled, value);
        this.unit = unit;
    }

    public LongFilterValue(PrefTree prefTree, String name, boolean enabled, long value, String unit) {
        this(prefTree, name, name, enabled, value, unit);
    }

    public String getUnit() {
        return unit;
    }
}
