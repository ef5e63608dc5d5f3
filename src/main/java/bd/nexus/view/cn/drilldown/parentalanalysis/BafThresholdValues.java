/*
 * Parses named B-allele frequency thresholds from a string map, falling back to defaults, and
 * sorts a diploid B-allele frequency into a genotype using four such thresholds.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Map;

/**
 * Reads the B-allele frequency thresholds of a zygosity threshold map, each missing or unreadable
 * one taking its default.
 */
final class BafThresholdValues {

    /**
     * Keys looked up in the threshold map; read matches them exactly, case included.
     */
    static final String HOMOZYGOUS_LOW = "Homozygous Low";
    static final String HOMOZYGOUS_HIGH = "Homozygous High";
    static final String IMBALANCE_LOW = "Imbalance Low";
    static final String IMBALANCE_HIGH = "Imbalance High";

    static final double DEFAULT_HOMOZYGOUS_LOW = 0.2;
    static final double DEFAULT_HOMOZYGOUS_HIGH = 0.8;
    static final double DEFAULT_IMBALANCE_LOW = 0.4;
    static final double DEFAULT_IMBALANCE_HIGH = 0.6;

    private BafThresholdValues() {
    }

    static double read(Map<String, String> zgThresholds, String name, double defaultValue) {
        // A null map behaves like an empty one, so every threshold takes its default.
        final String text = zgThresholds == null ? null : zgThresholds.get(name);
        if (text == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed, and text that is not a number falls back to the
            // default instead of failing.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * AA below the homozygous low threshold, BB above the high one, AB within the imbalance
     * thresholds; null in between and for a missing value.
     */
    static ProbeGt diploidGenotype(double baf, double homozygousLow, double homozygousHigh,
                                   double imbalanceLow, double imbalanceHigh) {
        if (Double.isNaN(baf)) {
            return null;
        } else if (baf < homozygousLow) {
            return ProbeGt.AA;
        } else if (baf > homozygousHigh) {
            return ProbeGt.BB;
        } else if (baf >= imbalanceLow && baf <= imbalanceHigh) {
            return ProbeGt.AB;
        } else {
            return null;
        }
    }
}
