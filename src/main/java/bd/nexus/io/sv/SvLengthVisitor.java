/*
 * Computes a filtering length per vendor type, from the event's breakends or from its reported
 * length.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

/**
 * The length by which SV events are filtered: the reported size for insertions, deletions and
 * duplications, the distance between the outermost breakends for inversions and fusions within a
 * chromosome, and 0 for translocations between chromosomes.
 */
public class SvLengthVisitor implements SvInfoVisitor<Integer> {

    private final SvEvent event;

    public SvLengthVisitor(SvEvent event) {
        this.event = event;
    }

    @Override
    public Integer visit(BnSvInfo bnSvInfo) {
        switch (bnSvInfo.getBngType()) {
            case PAIRED_INVERSION:
            case UNPAIRED_INVERSION:
            case INTRACHR_FUSION:
                return breakEndSpan();
            case INTERCHR_TRANSLOCATION:
                return 0;
            default:
                // Insertions, deletions, duplications and undefined events use the reported length
                // made positive: -52000 gives 52000.
                return Math.abs(event.getSvLen());
        }
    }

    /**
     * Uses the breakend positions, not their confidence bounds: breakends at 1,000,000 and
     * 1,250,000 give 250,000.
     */
    private int breakEndSpan() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SvBreakEnd breakEnd : SvEffectiveRegionVisitor.breakEnds(event)) {
            min = Math.min(min, breakEnd.getPos());
            max = Math.max(max, breakEnd.getPos());
        }
        return max - min;
    }
}
