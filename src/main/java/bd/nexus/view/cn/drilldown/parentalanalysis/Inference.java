/*
 * Enumerates parent-of-origin conclusions, each with a display name and a rank. infer maps a Bayes
 * factor onto the maternal, paternal and insufficient grades by comparing the factor and its
 * reciprocal with two thresholds. EITHER_PARENT and BOTH_PARENTS are never produced by infer.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

/**
 * The parent an event is put down to. Probe evaluations give the maternal and paternal grades
 * from the Bayes factor of maternal against paternal origin; matching parent calls can also give
 * either parent, or both for an event that needs alleles from each.
 */
enum Inference {
    MATERNAL("Maternal", 3),
    LIKELY_MATERNAL("Likely maternal", 2),
    PATERNAL("Paternal", 3),
    LIKELY_PATERNAL("Likely paternal", 2),
    EITHER_PARENT("Maternal or paternal", 1),
    BOTH_PARENTS("Biparental", 1),
    INSUFFICIENT_DATA("Insufficient data", 0);

    /** A Bayes factor of 100 or more (or 1/100 or less) is decisive. */
    static final BigDecimal DECISIVE_FACTOR = BigDecimal.valueOf(100);
    /** A Bayes factor of 10 or more (or 1/10 or less) is strong. */
    static final BigDecimal STRONG_FACTOR = BigDecimal.TEN;

    private final String displayName;
    private final int rank;

    Inference(String displayName, int rank) {
        this.displayName = displayName;
        this.rank = rank;
    }

    String getDisplayName() {
        return displayName;
    }

    int getRank() {
        return rank;
    }

    boolean isMaternal() {
        return this == MATERNAL || this == LIKELY_MATERNAL;
    }

    boolean isPaternal() {
        return this == PATERNAL || this == LIKELY_PATERNAL;
    }

    boolean isDecisive() {
        return this == MATERNAL || this == PATERNAL;
    }

    /**
     * Example: 250 gives MATERNAL, 12 LIKELY_MATERNAL, 3 INSUFFICIENT_DATA, 0.05 LIKELY_PATERNAL.
     */
    static Inference infer(BigDecimal bayesFactorMatVsPat) {
        // The maternal grades are tested on the factor itself, at or above 100 and then at or
        // above 10, before any division.
        if (bayesFactorMatVsPat.compareTo(DECISIVE_FACTOR) >= 0) {
            return MATERNAL;
        } else if (bayesFactorMatVsPat.compareTo(STRONG_FACTOR) >= 0) {
            return LIKELY_MATERNAL;
        }
        // A zero factor cannot be inverted and counts as fully in favor of the father, giving
        // PATERNAL.
        final BigDecimal patVsMat = bayesFactorMatVsPat.signum() == 0
                ? null
                : BigDecimal.ONE.divide(bayesFactorMatVsPat, ParentOfOriginProbeEvaluator.EVENT_PROB_PRECISION);
        if (patVsMat == null || patVsMat.compareTo(DECISIVE_FACTOR) >= 0) {
            return PATERNAL;
        } else if (patVsMat.compareTo(STRONG_FACTOR) >= 0) {
            return LIKELY_PATERNAL;
        } else {
            // Reached by positive factors strictly between 0.1 and 10, and by negative factors,
            // whose reciprocal is negative.
            return INSUFFICIENT_DATA;
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}
