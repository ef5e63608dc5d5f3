/*
 * Holds one remove flag per VcfFilterTag constant, all starting false. getRemovedTags gathers the
 * tags whose flag is true.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which VCF FILTER tags remove the events carrying them, stored by tag name. No tag removes
 * events at first.
 */
public class VcfFilterTagFilterPreference extends PropertyListPreferenceValue<Boolean> {

    public VcfFilterTagFilterPreference(PrefTree prefTree, String name) {
        super(prefTree, name, "Remove events with VCF FILTER tag");
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (VcfFilterTag tag : VcfFilterTag.values()) {
            // Properties follow the enum's declaration order.
            names.add(tag.name());
        }
        return names;
    }

    @Override
    Boolean getInitialValue(String name) {
        return false;
    }

    public Set<VcfFilterTag> getRemovedTags() {
        Set<VcfFilterTag> removed = EnumSet.noneOf(VcfFilterTag.class);
        for (NamedProperty<Boolean> prop : getValue()) {
            // A null value counts as not removing.
            if (Boolean.TRUE.equals(prop.get())) {
                // The name came from VcfFilterTag.values(), so valueOf finds it.
                removed.add(VcfFilterTag.valueOf(prop.getName()));
            }
        }
        return removed;
    }
}
