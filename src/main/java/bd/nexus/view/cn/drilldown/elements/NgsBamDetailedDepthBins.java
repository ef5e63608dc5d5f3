/*
 * Builds one depth bin per nucleotide of the visible range, recording each reference base and each
 * read's mismatching bases. Positions with enough disagreement are drawn as stacked base colours.
 * create sizes the bins from the view, passes the reads to addReadsToBins and then adds
 * mismatches. paint and the tooltip derive each base's count from depth and those mismatches.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.util.List;

/** Depth bins for the NGS BAM detailed depth track, with the bases the reads have at each position */
class NgsBamDetailedDepthBins extends BAMDetailedDepthBins {
    /**
     * A position whose reads disagree with the reference this often is drawn in the colours of
     * its bases.
     */
    private static final double MISMATCH_FRACTION_SHOWN = 0.2;
    private static final String BASES = "ACGTN";

    NgsBamDetailedDepthBins(String message) {
        super(message);
    }

    private NgsBamDetailedDepthBins(NgsBamDetailedDepthBin[] depthBins) {
        super(depthBins);
    }

    static NgsBamDetailedDepthBins create(BAMPainter.View bpv, byte[] refSubSeq, List<NgsBamDetailedRead> bamDetailedReads) {
        // chromStart..chromEnd is inclusive, so 100..109 gives 10 bins, with bin b for position
        // chromStart + b.
        NgsBamDetailedDepthBin[] depthBins = new NgsBamDetailedDepthBin[bpv.chromEnd - bpv.chromStart + 1];
        for (int b = 0; b < depthBins.length; b++) {
            int chromPos = bpv.chromStart + b;
            // Each bin is one nucleotide wide and centred on its position: with 4 pixels per
            // nucleotide, chromLeft 100 and viewXMin 0, position 101 spans pixels 2 to 6.
            double pixLeft = bpv.pixPerNuc * ((chromPos - 0.5D) - bpv.chromLeft) + bpv.viewXMin;
            double pixRight = bpv.pixPerNuc * ((chromPos + 0.5D) - bpv.chromLeft) + bpv.viewXMin;
            // refSubSeq is read from chromStart; past its end, or for any letter other than ACGTN,
            // the reference base is N.
            char refBase = b < refSubSeq.length ? Character.toUpperCase((char) refSubSeq[b]) : 'N';
            if (BASES.indexOf(refBase) < 0) {
                refBase = 'N';
            }
            depthBins[b] = new NgsBamDetailedDepthBin(pixLeft, pixRight, refBase);
        }
        addReadsToBins(bpv, bamDetailedReads, depthBins);
        for (NgsBamDetailedRead read : bamDetailedReads) {
            for (NgsBamDetailedRead.Mismatch mismatch : read.getMismatches()) {
                // Mismatches outside the visible range are skipped.
                int b = mismatch.position - bpv.chromStart;
                if (0 <= b && b < depthBins.length) {
                    depthBins[b].addMismatch((char) mismatch.base);
                }
            }
        }
        return new NgsBamDetailedDepthBins(depthBins);
    }

    static class NgsBamDetailedDepthBin extends BAMDetailedDepthBin {
        final char refBase;
        /** Reads with a base other than the reference, by base in the order of BASES. */
        final int[] mismatchCounts = new int[BASES.length()];

        NgsBamDetailedDepthBin(double pixLeft, double pixRight, char refBase) {
            super(pixLeft, pixRight);
            this.refBase = refBase;
        }

        void addMismatch(char base) {
            // Bases other than ACGTN, in either case, are counted as N.
            int index = BASES.indexOf(Character.toUpperCase(base));
            mismatchCounts[index < 0 ? BASES.length() - 1 : index]++;
        }

        int countOf(char base) {
            int mismatches = 0;
            for (int count : mismatchCounts) {
                mismatches += count;
            }
            if (base == refBase) {
                // The reference base's count is the depth less all mismatches, plus any mismatches
                // recorded as that base; e.g. depth 10 with reference G and three A mismatches
                // gives G 7 and A 3.
                return depth - mismatches + mismatchCounts[BASES.indexOf(base)];
            }
            return mismatchCounts[BASES.indexOf(base)];
        }

        private boolean isMismatchShown() {
            int mismatches = 0;
            for (int count : mismatchCounts) {
                mismatches += count;
            }
            // With the 0.2 share, depth 10 needs 2 mismatching reads; an empty position is never
            // shown as a mismatch.
            return depth > 0 && mismatches >= MISMATCH_FRACTION_SHOWN * depth;
        }

        /**
         * A position where the reads disagree with the reference shows each base's share as a
         * stack of its colour; other positions are grey.
         */
        @Override
        void paint(Graphics2D g2, double yBottom, double pixPerDepth) {
            if (!isMismatchShown()) {
                super.paint(g2, yBottom, pixPerDepth);
                return;
            }
            // Bars grow upwards from yBottom in ACGTN order, each base starting where the previous
            // one ended; bases with no reads take no space.
            double y = yBottom;
            for (int i = 0; i < BASES.length(); i++) {
                char base = BASES.charAt(i);
                double height = countOf(base) * pixPerDepth;
                if (height > 0) {
                    g2.setColor(SequenceTrackElement.getNucleotideColor(base));
                    g2.fill(barRect(y, height));
                    y -= height;
                }
            }
        }

        @Override
        void appendToolTipText(StringBuilder text) {
            text.append("<br>Reference: ").append(refBase);
            for (int i = 0; i < BASES.length(); i++) {
                char base = BASES.charAt(i);
                int count = countOf(base);
                if (count > 0) {
                    text.append("<br>").append(base).append(": ").append(count);
                    if (depth > 0) {
                        // Percent of depth, rounded to a whole number; left out when depth is 0.
                        text.append(String.format(" (%.0f%%)", 100.0 * count / depth));
                    }
                }
            }
        }
    }
}
