/*
 * Carries the outcome of DGVSimilarity.score: the best adjusted overlap, the CNV that gave it, and
 * the counts of overlapping and fitting CNVs. Its constructor and most accessors are
 * package-private, so results are built and explained within this package, while
 * maxAdjustedOverlap is open to all.
 */
package bd.dnacomputation.score;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;

/**
 * How alike a copy-number event is to the known population CNVs (DGV) it overlaps. The adjusted
 * overlap of a CNV is its EventSimilarity score with the event, counted only when the CNV is of
 * the event's kind (gain or loss).
 */
public class DGVSimilarityResult {

    /**
     * 0 when no overlapping CNV fits; otherwise at most 1, as regionScore gives.
     */
    private final double maxAdjustedOverlap;
    private final ValuedRegion<RegionData> bestMatch;
    private final int fittingCount;
    private final int overlappingCount;

    DGVSimilarityResult(double maxAdjustedOverlap, ValuedRegion<RegionData> bestMatch, int fittingCount,
                        int overlappingCount) {
        this.maxAdjustedOverlap = maxAdjustedOverlap;
        this.bestMatch = bestMatch;
        this.fittingCount = fittingCount;
        this.overlappingCount = overlappingCount;
    }

    public double maxAdjustedOverlap() {
        return maxAdjustedOverlap;
    }

    /** The CNV of the event's kind with the best adjusted overlap; null when none overlaps. */
    ValuedRegion<RegionData> bestMatch() {
        // DGVSimilarity.score also leaves this null when CNVs overlap but none is of the event's
        // kind.
        return bestMatch;
    }

    /** The overlapping CNVs of the event's kind. */
    int fittingCount() {
        return fittingCount;
    }

    int overlappingCount() {
        return overlappingCount;
    }

    @Override
    public String toString() {
        return "DGVSimilarityResult(maxAdjustedOverlap=" + maxAdjustedOverlap + ", bestMatch=" + bestMatch
                + ", fittingCount=" + fittingCount + ", overlappingCount=" + overlappingCount + ")";
    }
}
