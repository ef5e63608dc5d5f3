/*
 * Gives a position-based likeness score for two regions and, through maxRegionScore, the best such
 * score over a list of regions.
 */
package bd.dnacomputation.score;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * How alike two events are by position: the length they share over the length of the longer one,
 * from 0 (apart) to 1 (the same region).
 */
public final class EventSimilarity {

    private EventSimilarity() {
    }

    public static double regionScore(ChromosomeRegion a, ChromosomeRegion b) {
        if (a.chromosome() != b.chromosome()) {
            return 0;
        }
        // Positions include both ends, hence the +1: 100-199 against 150-349 share 50 bases, and
        // the longer region is 200 long, so the score is 0.25.
        double overlap = Math.min(a.end(), b.end()) - Math.max(a.start(), b.start()) + 1;
        // Adjacent regions such as 100-199 and 200-299 give 0 here.
        if (overlap <= 0) {
            return 0;
        }
        double longer = Math.max(a.end() - a.start() + 1, b.end() - b.start() + 1);
        return overlap / longer;
    }

    /** The best score of the regions against the event; 0 when none overlaps it. */
    public static double maxRegionScore(ChromosomeRegion event, ValuedRegionList<?> regions) {
        double best = 0;
        for (ValuedRegion<?> region : regions) {
            best = Math.max(best, regionScore(event, region.getRegion()));
        }
        return best;
    }
}
