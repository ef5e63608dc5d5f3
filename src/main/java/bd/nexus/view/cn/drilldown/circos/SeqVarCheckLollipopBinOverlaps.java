/*
 * Decides for each SeqVar lollipop on one chromosome whether its angle lands in a bin no earlier
 * lollipop has used. createIfSpace splits the chromosome's angular span into two bins per pixel of
 * arc. It returns no checker when more than 10,000 bins would be needed. Each addAndCheckOverlap
 * call maps the angle to a bin, marks it and reports whether it was empty. The boolean array is
 * therefore state shared across calls, and angles outside this chromosome's span throw.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.Arrays;
import java.util.Optional;

import legacy.bd.util.CompletionException;
import lombok.Builder;

/**
 * Checks for overlapping SeqVar lollipops based on an arc-length-based binning of all possible position angles. Note
 * that this scheme can miss some overlaps.
 */
class SeqVarCheckLollipopBinOverlaps implements SeqVarLollipopOverlaps {

    /**
     * Bin density per pixel of arc; with 2, lollipops less than half a pixel apart can share a
     * bin.
     */
    private static final int MAX_ALLOWED_SEQ_VAR_PER_PIXEL = 2;
    private static final int MAX_TOTAL_BIN_SIZE = 10_000;

    private final double chromMinAngle;
    private final double chromMaxAngle;
    private final double chromAngleScale;
    private final boolean[] isSeqVarAtPosBin;

    /**
     * The span runs from the left edge of chromMinStart to the right edge of chromMaxEnd. E.g.
     * radius 300 and a span of 0.5 give 150 pixels of arc and 300 bins. Radius 1000 with a span of
     * 6 would need 12,000 bins, so the result is empty.
     */
    static Optional<SeqVarLollipopOverlaps> createIfSpace(int visChromIndex, int chromMinStart, int chromMaxEnd,
                                                          PlotDim plotDim) {
        double chromMinAngle = plotDim.angleOfNucLeftEdge(visChromIndex, chromMinStart);
        double chromMaxAngle = plotDim.angleOfNucRightEdge(visChromIndex, chromMaxEnd);
        double chromAngleScale = 1.0 / (chromMaxAngle - chromMinAngle);
        int totalPosBins = calcTotalPosBins(plotDim.getChromCircleRadius(), chromMinAngle, chromMaxAngle);

        final Optional<SeqVarLollipopOverlaps> optLollipopOverlaps;
        if (totalPosBins > MAX_TOTAL_BIN_SIZE) {
            // too many bins => no overlap checker is created
            optLollipopOverlaps = Optional.empty();
        } else {
            SeqVarCheckLollipopBinOverlaps lollipopBinOverlaps = builder()
                    .chromMinAngle(chromMinAngle).chromMaxAngle(chromMaxAngle).chromAngleScale(chromAngleScale)
                    .isSeqVarAtPosBin(new boolean[totalPosBins])
                    .build();
            optLollipopOverlaps = Optional.of(lollipopBinOverlaps);
        }
        return optLollipopOverlaps;
    }

    @Override
    public boolean addAndCheckOverlap(double seqVarPosAngle) {
        int posBin = calcPosBin(seqVarPosAngle);
        boolean isAddedToEmptyBin = !isSeqVarAtPosBin[posBin];
        isSeqVarAtPosBin[posBin] = true;
        return isAddedToEmptyBin;
    }

    /**
     * Arc length is radius times the angle span, treating the angles as radians; at least one bin
     * is returned.
     */
    private static int calcTotalPosBins(double circleRadius, double chromMinAngle, double chromMaxAngle) {
        double circumferencePixels = circleRadius * (chromMaxAngle - chromMinAngle);
        return Math.max(1, (int) Math.floor(MAX_ALLOWED_SEQ_VAR_PER_PIXEL * circumferencePixels));
    }

    /**
     * E.g. min angle 1.0, max 1.5 (scale 2) and 300 bins: angle 1.25 normalizes to 0.5 and maps to
     * bin 150. An angle exactly at the max maps to 300, one past the end, and is clamped to the
     * last bin. Angles below the min, or further past the max, throw.
     */
    private int calcPosBin(double seqVarPosAngle) {
        double normedAngle = chromAngleScale * (seqVarPosAngle - chromMinAngle);
        int posBin = (int) Math.floor(isSeqVarAtPosBin.length * normedAngle);
        if (posBin < 0) {
            String msg = "SeqVar position is before start of chromosome "
                    + " (seqVarPosAngle=" + seqVarPosAngle
                    + " < chromMinAngle=" + chromMinAngle + ")";
            throw new CompletionException(msg);
        } else if (posBin == isSeqVarAtPosBin.length) {
            posBin -= 1;
        } else if (posBin > isSeqVarAtPosBin.length) {
            String msg = "SeqVar position is after end of chromosome "
                    + " (seqVarPosAngle=" + seqVarPosAngle
                    + " > chromMaxAngle=" + chromMaxAngle + ")";
            throw new CompletionException(msg);
        }
        return posBin;
    }
    
    @Builder
    SeqVarCheckLollipopBinOverlaps(double chromMinAngle, double chromMaxAngle, double chromAngleScale,
                                   boolean[] isSeqVarAtPosBin) {
        this.chromMinAngle = chromMinAngle;
        this.chromMaxAngle = chromMaxAngle;
        this.chromAngleScale = chromAngleScale;
        this.isSeqVarAtPosBin = isSeqVarAtPosBin;
    }
}
