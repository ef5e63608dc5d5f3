/*
 * Holds one on/off setting and its value for a details filter node, and applies an exclusion test
 * with that value. setPreference copies the enabled flag and the converted value from a
 * preference, and excludes then runs the test only while the entry is enabled.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * One setting of a details filter node: whether it is on, its value, and the test that tells
 * whether details of type D are removed for that value.
 */
public class FilterEntry<D, P> {

    /**
     * Gets the details and the current value; true means the details are removed.
     */
    private final BiPredicate<D, P> excludeTest;
    /**
     * Turns the raw preference value into P: numeric entries widen any Number to Double, so an
     * Integer 5 becomes 5.0, while call-details entries use an unchecked cast.
     */
    private final Function<Object, P> valueConverter;
    private boolean enabled;
    private P value;

    private FilterEntry(BiPredicate<D, P> excludeTest, Function<Object, P> valueConverter) {
        this.excludeTest = excludeTest;
        this.valueConverter = valueConverter;
    }

    /**
     * For call details only: D is CallDetails.
     */
    @SuppressWarnings("unchecked")
    public FilterEntry(AbstractCallDetailsFilter<P> filter) {
        // The wrapped filter keeps its own value, so it is set right before every test; the test
        // then always uses the value this entry holds at that moment.
        this((det, value) -> {
            filter.setValue(value);
            return filter.exclude((CallDetails) det);
        }, value -> (P) value);
    }

    /**
     * An entry with a numeric setting, handed to the test as a Double whatever number type the
     * preference holds.
     */
    public static <D> FilterEntry<D, Double> createFunctional(BiPredicate<D, Double> excludeTest) {
        // Null stays null, so an unset numeric preference reaches the test as null; a value that
        // is not a Number throws ClassCastException here.
        return new FilterEntry<>(excludeTest, value -> value == null ? null : ((Number) value).doubleValue());
    }

    /**
     * Until this is called, enabled is false and value is null, so excludes returns false for
     * everything.
     */
    public void setPreference(EventFilterPreference<?> pref) {
        enabled = pref.isEnabled();
        value = valueConverter.apply(pref.getValue());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public P getValue() {
        return value;
    }

    /**
     * @return true if the entry is on and its test removes the details
     */
    public boolean excludes(D det) {
        // A disabled entry never runs its test, so a null value in a disabled entry never reaches
        // the test.
        return enabled && excludeTest.test(det, value);
    }
}
