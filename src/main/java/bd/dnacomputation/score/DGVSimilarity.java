/*
 * Finds the best population CNV for one event. score walks the CNVs overlapping the event, counts
 * those overlapping and those of the event's kind, and keeps the fitting one with the highest
 * EventSimilarity.regionScore. similarityExplanation then turns that result into one line of text.
 */
package bd.dnacomputation.score;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;

/**
 * Scores a copy-number event against the known population CNVs (the DGV track). A CNV whose type
 * (its "Type" column, else its name) says deletion or loss fits only losses, one that says
 * duplication or gain fits only gains, and any other fits both.
 */
public class DGVSimilarity {

    /**
     * One shared result with no overlap, no match and zero counts.
     */
    private static final DGVSimilarityResult EMPTY = new DGVSimilarityResult(0, null, 0, 0);

    public static DGVSimilarityResult EMPTY_RESULT() {
        return EMPTY;
    }

    /** The event's call value is its copy-number change: negative for losses, positive for gains. */
    public DGVSimilarityResult score(ValuedGenome<RegionData> cnvs, ChromosomeRegion event, int value) {
        double best = 0;
        ValuedRegion<RegionData> bestMatch = null;
        int fitting = 0;
        int overlapping = 0;
        for (ValuedRegion<RegionData> cnv : cnvs.getOverlapping(event)) {
            overlapping++;
            if (fits(cnv.getValue(), value)) {
                fitting++;
                double score = EventSimilarity.regionScore(event, cnv.getRegion());
                // The first fitting CNV is taken even at score 0, and a later one replaces it only
                // with a strictly higher score, so ties keep the earlier CNV.
                if (bestMatch == null || score > best) {
                    best = score;
                    bestMatch = cnv;
                }
            }
        }
        return new DGVSimilarityResult(best, bestMatch, fitting, overlapping);
    }

    /** Empty when the event overlaps no CNV. */
    public static String similarityExplanation(DGVSimilarityResult result) {
        if (result.overlappingCount() == 0) {
            return "";
        }
        if (result.bestMatch() == null) {
            return "Overlaps " + cnvs(result.overlappingCount()) + ", none of the same kind";
        }
        ValuedRegion<RegionData> best = result.bestMatch();
        // A best score of 0.456 reads as 46% similar, followed by the CNV's name and region.
        String text = Math.round(100 * result.maxAdjustedOverlap()) + "% similar to " + best.getValue().getName()
                + " (" + best.getRegion() + ")";
        if (result.overlappingCount() > 1) {
            text += "; overlaps " + cnvs(result.overlappingCount()) + ", " + result.fittingCount() + " of the same kind";
        }
        return text;
    }

    private static String cnvs(int count) {
        return count == 1 ? "1 DGV CNV" : count + " DGV CNVs";
    }

    private static boolean fits(RegionData cnv, int value) {
        String type = cnv.getAttribute("Type");
        String text = (type != null ? type : cnv.getName()).toLowerCase();
        boolean loss = text.contains("deletion") || text.contains("loss");
        boolean gain = text.contains("duplication") || text.contains("gain");
        // loss == gain covers types that name neither kind or both, and these fit every event. For
        // example, "copy number loss" fits value -1 but not 2, and a value of 0 fits any CNV.
        return loss == gain || value == 0 || (value < 0 ? loss : gain);
    }
}
