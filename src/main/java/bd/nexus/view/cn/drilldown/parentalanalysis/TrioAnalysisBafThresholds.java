/*
 * Adds no behaviour to LinkedBafThresholds; it gives the trio analyses their own threshold type,
 * built from a map of named settings.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.Map;

/**
 * Genotype thresholds of the trio analyses: parent verification and UPD detection. They read a
 * B-allele frequency as the linked-sample check does.
 */
public class TrioAnalysisBafThresholds extends LinkedBafThresholds {

    /**
     * Built from an empty map. UpdAnalysis falls back to it whenever a sample is added without
     * thresholds.
     */
    public static final TrioAnalysisBafThresholds ALL_DEFAULT = new TrioAnalysisBafThresholds(Collections.emptyMap());

    public TrioAnalysisBafThresholds(Map<String, String> zgThresholds) {
        super(zgThresholds);
    }
}
