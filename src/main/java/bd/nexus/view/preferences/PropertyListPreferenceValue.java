/*
 * Base class for settings stored as a list of named properties. Subclasses supply the property
 * names and their starting values, then call updateProperties once their own fields are set. Each
 * property gets the shared listener, which turns a property change into markChanged. setValue
 * copies values onto the existing properties rather than swapping the list, so listeners stay
 * attached.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * A filter setting made of named properties, one per choice, stored as a list of name/value
 * pairs. Subclasses give the property names and the value each starts with; changing a property
 * marks the setting changed.
 */
public abstract class PropertyListPreferenceValue<T> extends EventFilterPreferenceValue<List<NamedProperty<T>>> {

    // Properties hold their listeners weakly, so this one is kept here.
    private final Property.Listener<T> propertyListener = (oldValue, newValue) -> markChanged();

    protected PropertyListPreferenceValue(PrefTree prefTree, String name, String displayName) {
        // Always enabled. The list starts empty and stays that way until the subclass calls
        // updateProperties.
        super(prefTree, name, displayName, true, new ArrayList<>());
    }

    /**
     * A LinkedHashSet keeps the order and drops duplicate names.
     */
    abstract LinkedHashSet<String> getPropNames();

    abstract T getInitialValue(String name);

    /**
     * Rebuilds the properties from getPropNames: a property whose name stays keeps its value, a
     * new name starts with its initial value, and names no longer given are dropped.
     */
    void updateProperties() {
        List<NamedProperty<T>> current = getValue();
        List<NamedProperty<T>> updated = new ArrayList<>();
        for (String propName : getPropNames()) {
            NamedProperty<T> prop = findProperty(current, propName);
            if (prop == null) {
                // Only newly made properties get the listener; the ones kept already have it.
                prop = new NamedProperty<>(propName, getInitialValue(propName));
                prop.addWeakListener(propertyListener);
            }
            updated.add(prop);
        }
        if (!updated.equals(current)) {
            // Assigned directly, because the overridden setValue would copy values onto the old
            // properties instead of replacing the list. This rebuild does not mark the setting
            // changed.
            value = updated;
        }
    }

    /**
     * Copies the values of the given properties onto the properties of the same name; the
     * properties of this setting stay the same objects.
     */
    @Override
    public void setValue(List<NamedProperty<T>> properties) {
        for (NamedProperty<T> source : properties) {
            NamedProperty<T> target = findProperty(getValue(), source.getName());
            // Source names with no match are skipped, and properties missing from the source keep
            // their values.
            if (target != null) {
                // A change here reaches markChanged through propertyListener.
                target.set(source.get());
            }
        }
    }

    /**
     * The value of the named property; null when there is no such property.
     */
    public T getPropertyValue(String propName) {
        NamedProperty<T> prop = findProperty(getValue(), propName);
        return prop == null ? null : prop.get();
    }

    /**
     * Sets the value of the named property; an unknown name changes nothing.
     */
    public void setPropertyValue(String propName, T propValue) {
        NamedProperty<T> prop = findProperty(getValue(), propName);
        if (prop != null) {
            prop.set(propValue);
        }
    }

    private static <T> NamedProperty<T> findProperty(List<NamedProperty<T>> properties, String propName) {
        for (NamedProperty<T> prop : properties) {
            // A linear search that returns the first match; Objects.equals lets a null name be
            // looked up.
            if (Objects.equals(prop.getName(), propName)) {
                return prop;
            }
        }
        return null;
    }
}
