/*
 * Parses the merged HRD settings map once, at construction, into typed values held in final
 * fields.
 */
package bd.nexus.operations.hrd;

import java.util.Map;

/**
 * The HRD analysis settings as numbers: the smallest LOH region counted (whole-chromosome LOH
 * left out or not), the smallest segment and largest gap of a large-scale transition, the
 * smallest telomeric imbalance, and the score from which a sample counts as HR-deficient.
 */
public final class HrdProcessingParameters {

    private final int lohMinSize;
    private final boolean lohExcludeWholeChromosome;
    private final int lstMinSegmentSize;
    private final int lstMaxGap;
    private final int taiMinSize;
    private final double scoreThreshold;

    /** @param parameters every setting by name, as HrdConfig.getHrdParameters gives them */
    public HrdProcessingParameters(Map<String, String> parameters) {
        // Each size must parse as an int. A missing name passes null to parseInt, which throws
        // NumberFormatException, so the map must hold every name, as HrdConfig.getHrdParameters
        // provides.
        lohMinSize = Integer.parseInt(parameters.get(HrdConfig.LOH_MIN_SIZE));
        // parseBoolean never throws: any value other than "true", in any letter case, reads as
        // false.
        lohExcludeWholeChromosome = Boolean.parseBoolean(parameters.get(HrdConfig.LOH_EXCLUDE_WHOLE_CHROMOSOME));
        lstMinSegmentSize = Integer.parseInt(parameters.get(HrdConfig.LST_MIN_SEGMENT_SIZE));
        lstMaxGap = Integer.parseInt(parameters.get(HrdConfig.LST_MAX_GAP));
        taiMinSize = Integer.parseInt(parameters.get(HrdConfig.TAI_MIN_SIZE));
        // The threshold parses as a double, so a stored value such as 42.5 keeps its fraction.
        scoreThreshold = Double.parseDouble(parameters.get(HrdConfig.HRD_SCORE_THRESHOLD));
    }
}
