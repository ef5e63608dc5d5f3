/*
 * Holds one threshold per Criterion, keyed by constant name. Each threshold starts at the default
 * set on its enum constant. The nested enum also carries the label and unit a view shows for each
 * criterion.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

import java.util.LinkedHashSet;

/**
 * The thresholds of the sequence variant population frequency and quality filter, stored by
 * criterion name. Whether each criterion applies is kept apart, in PopFreqQualityFilterEnablePref.
 */
public class PopFreqQualityFilterValuePref extends PropertyListPreferenceValue<Double> {

    /**
     * The defaults are 1.0 for POPULATION_FREQUENCY, 20.0 for QUALITY and 10.0 for READ_DEPTH.
     */
    public enum Criterion {
        /** Global minor allele frequency, in percent. */
        POPULATION_FREQUENCY("Remove events with population frequency greater than", "%", 1.0),
        /** The QUAL of the variant's VCF record. */
        QUALITY("Remove events with quality less than", "", 20.0),
        /** Reads covering the variant's position. */
        READ_DEPTH("Remove events with read depth less than", "reads", 10.0);

        private final String label;
        /**
         * Empty for QUALITY, meaning no unit is shown.
         */
        private final String unit;
        /**
         * No getter; the enclosing class reads it directly in getInitialValue.
         */
        private final double defaultThreshold;

        Criterion(String label, String unit, double defaultThreshold) {
            this.label = label;
            this.unit = unit;
            this.defaultThreshold = defaultThreshold;
        }

        public String getLabel() {
            return label;
        }

        public String getUnit() {
            return unit;
        }
    }

    public PopFreqQualityFilterValuePref(PrefTree prefTree, String name) {
        super(prefTree, name, "Population frequency and quality thresholds");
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
    Double getInitialValue(String name) {
        // The name always came from Criterion.values(), so valueOf finds it; "QUALITY" gives 20.0.
        return Criterion.valueOf(name).defaultThreshold;
    }

    public double getThreshold(Criterion criterion) {
        // Every criterion has a property from the start, so this is not null in normal use.
        Object threshold = getPropertyValue(criterion.name());
        // Read as Number, which turns the value into a primitive double.
        return ((Number) threshold).doubleValue();
    }
}
