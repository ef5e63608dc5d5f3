/*
 * Holds one on/off flag per Criterion, keyed by constant name. The thresholds themselves live in
 * PopFreqQualityFilterValuePref under the same names, so the two lists line up name for name.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PopFreqQualityFilterValuePref.Criterion;

import java.util.LinkedHashSet;

/**
 * Which criteria of the sequence variant population frequency and quality filter apply, stored by
 * criterion name. None applies at first.
 */
public class PopFreqQualityFilterEnablePref extends PropertyListPreferenceValue<Boolean> {

    public PopFreqQualityFilterEnablePref(PrefTree prefTree, String name) {
        super(prefTree, name, "Population frequency and quality criteria");
        // Every Criterion gets a property, starting as false.
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Criterion criterion : Criterion.values()) {
            names.add(criterion.name());
        }
        return names;
    }

    @Override
    Boolean getInitialValue(String name) {
        return false;
    }

    public boolean isCriterionEnabled(Criterion criterion) {
        // A null or missing value reads as not enabled.
        return Boolean.TRUE.equals(getPropertyValue(criterion.name()));
    }
}
