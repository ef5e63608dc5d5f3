/*
 * Reads the same four cut-offs as LinkedBafThresholds, each via BafThresholdValues.read with its
 * default. Unlike that class, it sorts every non-missing B-allele frequency into one of five
 * genotypes and leaves no uncalled band. The imbalance genotypes AAB and ABB fill the gaps between
 * homozygous and balanced.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.Map;

/**
 * Splits B-allele frequencies into the five genotypes of parent of origin: below homozygous low
 * AA, below imbalance low AAB, up to imbalance high AB, up to homozygous high ABB, above BB.
 */
public class ParentOfOriginBafThresholds {

    /**
     * Shared instance built from an empty map, so every cut-off is what read returns when there is
     * no entry.
     */
    public static final ParentOfOriginBafThresholds ALL_DEFAULT = new ParentOfOriginBafThresholds(Collections.emptyMap());

    private final double homozygousLow;
    private final double homozygousHigh;
    private final double imbalanceLow;
    private final double imbalanceHigh;

    public ParentOfOriginBafThresholds(Map<String, String> zgThresholds) {
        this.homozygousLow = BafThresholdValues.read(zgThresholds, BafThresholdValues.HOMOZYGOUS_LOW, BafThresholdValues.DEFAULT_HOMOZYGOUS_LOW);
        this.homozygousHigh = BafThresholdValues.read(zgThresholds, BafThresholdValues.HOMOZYGOUS_HIGH, BafThresholdValues.DEFAULT_HOMOZYGOUS_HIGH);
        this.imbalanceLow = BafThresholdValues.read(zgThresholds, BafThresholdValues.IMBALANCE_LOW, BafThresholdValues.DEFAULT_IMBALANCE_LOW);
        this.imbalanceHigh = BafThresholdValues.read(zgThresholds, BafThresholdValues.IMBALANCE_HIGH, BafThresholdValues.DEFAULT_IMBALANCE_HIGH);
    }

    /**
     * Null for a missing value.
     */
    ProbeGt genotype(double baf) {
        // findProbes drops any probe that gets null here.
        if (Double.isNaN(baf)) {
            return null;
        } else if (baf < homozygousLow) {
            return ProbeGt.AA;
        } else if (baf < imbalanceLow) {
            return ProbeGt.AAB;
        } else if (baf <= imbalanceHigh) {
            return ProbeGt.AB;
        } else if (baf <= homozygousHigh) {
            return ProbeGt.ABB;
        } else {
            return ProbeGt.BB;
        }
    }
}
