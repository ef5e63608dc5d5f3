/*
 * Holds either a message or an array of per-position bins, never both; the message constructor
 * uses a shared empty array. addReadsToBins fills bins the caller has already created, one per
 * position from bpv.chromStart, and getMaxDepth then gives the painter its axis maximum.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.util.List;

/**
 * The depth of every reference position of a view, one bin per position from the view's
 * chromStart; or, when the reads are not to be had, the message to show instead.
 */
abstract class BAMDetailedDepthBins {
    private static final BAMDetailedDepthBin[] NO_BINS = new BAMDetailedDepthBin[0];

    private final String message;
    private final BAMDetailedDepthBin[] depthBins;

    BAMDetailedDepthBins(String message) {
        this.message = message;
        this.depthBins = NO_BINS;
    }

    BAMDetailedDepthBins(BAMDetailedDepthBin[] depthBins) {
        this.message = null;
        this.depthBins = depthBins;
    }

    /** Null when the bins hold depths. */
    String getMessage() {
        return message;
    }

    BAMDetailedDepthBin[] getDepthBins() {
        return depthBins;
    }

    int getMaxDepth() {
        int max = 0;
        for (BAMDetailedDepthBin bin : depthBins) {
            // Adding deletions back counts every read spanning the position, so the maximum is at
            // least the depth of any bar.
            max = Math.max(max, bin.depth + bin.deletions);
        }
        return max;
    }

    /**
     * Each read adds one to the depth of every position it aligns inside the view, and one to the
     * deletion count of the positions it deletes.
     */
    static void addReadsToBins(BAMPainter.View bpv, List<? extends BAMDetailedRead> reads, BAMDetailedDepthBin[] depthBins) {
        for (BAMDetailedRead read : reads) {
            // Clamping keeps the loops inside the array: with chromStart 1000, three bins and a
            // read 998..1003, bins 0 to 2 get one each; a read wholly outside gives first above
            // last and adds nothing.
            int first = Math.max(0, read.start - bpv.chromStart);
            int last = Math.min(depthBins.length - 1, read.end - bpv.chromStart);
            for (int b = first; b <= last; b++) {
                depthBins[b].depth++;
            }
            for (BAMDetailedRead.Deletion deletion : read.getDeletions()) {
                // A deletion is clamped to the read's own clamped range and moves each deleted
                // position from depth to deletions, so depth counts only aligned bases.
                int delFirst = Math.max(first, deletion.start - bpv.chromStart);
                int delLast = Math.min(last, deletion.end - bpv.chromStart);
                for (int b = delFirst; b <= delLast; b++) {
                    depthBins[b].depth--;
                    depthBins[b].deletions++;
                }
            }
        }
    }
}
