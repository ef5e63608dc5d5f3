/*
 * Keeps one minimum-rating property per ClinVar classification, leaving out UNCLASSIFIED because
 * such variants have no entry to rate. getRatings returns the thresholds as an EnumMap of int
 * values.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClinvarClassificationPrefValue.ClinvarClassification;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The minimum review rating, in ClinVar stars from 0 to 4, that an entry needs for its
 * classification to count, per classification. Stored as whole numbers; all start at 0.
 */
public class ClinVarClassificationRatingPrefValue extends PropertyListPreferenceValue<Long> {

    public ClinVarClassificationRatingPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, "ClinVar Minimum Rating");
        // Runs after the super constructor so the list is filled right away.
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (ClinvarClassification classification : ClinvarClassification.values()) {
            // Left out because such variants have no rated entry.
            if (classification != ClinvarClassification.UNCLASSIFIED) {
                names.add(classification.name());
            }
        }
        return names;
    }

    @Override
    Long getInitialValue(String name) {
        return 0L;
    }

    public Map<ClinvarClassification, Integer> getRatings() {
        Map<ClinvarClassification, Integer> ratings = new EnumMap<>(ClinvarClassification.class);
        for (NamedProperty<Long> prop : getValue()) {
            // Read as Number and narrowed to int, so a stored 3L becomes 3.
            ratings.put(ClinvarClassification.valueOf(prop.getName()), ((Number) prop.get()).intValue());
        }
        return ratings;
    }
}
