/*
 * Reads four B-allele frequency cut-offs from a string map once, at construction, each through
 * BafThresholdValues.read with its own default. It turns single frequencies into diploid genotypes
 * by the shared rule in BafThresholdValues. Instances never change, so one can serve every probe
 * of a sample.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.Map;

/**
 * Genotype thresholds for checking that the linked parents' B-allele frequencies fit the
 * proband. A B-allele frequency gives AA below homozygous low, BB above homozygous high, AB
 * within the imbalance thresholds, and no genotype in between.
 */
public class LinkedBafThresholds {

    /**
     * Built from an empty map, so each cut-off is what read returns when the map has no entry for
     * its key.
     */
    public static final LinkedBafThresholds ALL_DEFAULT = new LinkedBafThresholds(Collections.emptyMap());

    private final double homozygousLow;
    private final double homozygousHigh;
    private final double imbalanceLow;
    private final double imbalanceHigh;

    public LinkedBafThresholds(Map<String, String> zgThresholds) {
        this.homozygousLow = BafThresholdValues.read(zgThresholds, BafThresholdValues.HOMOZYGOUS_LOW, BafThresholdValues.DEFAULT_HOMOZYGOUS_LOW);
        this.homozygousHigh = BafThresholdValues.read(zgThresholds, BafThresholdValues.HOMOZYGOUS_HIGH, BafThresholdValues.DEFAULT_HOMOZYGOUS_HIGH);
        this.imbalanceLow = BafThresholdValues.read(zgThresholds, BafThresholdValues.IMBALANCE_LOW, BafThresholdValues.DEFAULT_IMBALANCE_LOW);
        this.imbalanceHigh = BafThresholdValues.read(zgThresholds, BafThresholdValues.IMBALANCE_HIGH, BafThresholdValues.DEFAULT_IMBALANCE_HIGH);
    }

    /**
     * Passed per sample as a method reference to the homozygote comparison.
     */
    ProbeGt genotype(double baf) {
        return BafThresholdValues.diploidGenotype(baf, homozygousLow, homozygousHigh, imbalanceLow, imbalanceHigh);
    }
}
