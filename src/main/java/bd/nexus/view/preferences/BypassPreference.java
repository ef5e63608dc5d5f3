/*
 * Keeps one on/off property per built-in filter node, keyed by the enum constant's name. The
 * property list comes from the keys of the defaults map, and each property's starting value comes
 * from that map. isBypassed and setBypass translate a node identifier into its property name.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumMap;
import java.util.LinkedHashSet;

/**
 * Whether each built-in filter node is bypassed, stored by node identifier name. The nodes and
 * their starting states are those of the defaults map; a node without a default is never
 * bypassed.
 */
public class BypassPreference extends PropertyListPreferenceValue<Boolean> {

    private final EnumMap<BuiltinFilter.NodeIdentifier, Boolean> defaults;

    public BypassPreference(PrefTree prefTree, String name, EnumMap<BuiltinFilter.NodeIdentifier, Boolean> defaults) {
        super(prefTree, name, name);
        this.defaults = defaults;
        // Has to run after defaults is assigned, because getPropNames and getInitialValue read
        // that map.
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // The EnumMap yields keys in declaration order, which fixes the property order.
        for (BuiltinFilter.NodeIdentifier id : defaults.keySet()) {
            names.add(id.name());
        }
        return names;
    }

    @Override
    Boolean getInitialValue(String name) {
        // valueOf always finds a constant here, because every name passed in came from
        // defaults.keySet().
        return defaults.get(BuiltinFilter.NodeIdentifier.valueOf(name));
    }

    public boolean isBypassed(BuiltinFilter.NodeIdentifier id) {
        // A node missing from defaults has no property, so getPropertyValue gives null and this
        // returns false; a null value counts as false too.
        return Boolean.TRUE.equals(getPropertyValue(id.name()));
    }

    public void setBypass(BuiltinFilter.NodeIdentifier id, boolean bypass) {
        // For a node with no default there is no property, so nothing changes.
        setPropertyValue(id.name(), bypass);
    }
}
