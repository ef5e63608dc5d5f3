/*
 * Builds one depth bin per position from chromStart to chromEnd inclusive for a view of OGM reads,
 * each bin holding its pixel edges. Reads are counted into the bins first, then each label of each
 * read is added to every bin it overlaps. A message-only constructor stands in when reads are
 * unavailable.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.util.List;

/** Depth bins for OGM BAM detailed depth track */
class OgmBamDetailedDepthBins extends BAMDetailedDepthBins {

    OgmBamDetailedDepthBins(String message) {
        super(message);
    }

    private OgmBamDetailedDepthBins(OgmBamDetailedDepthBin[] depthBins) {
        super(depthBins);
    }

    static OgmBamDetailedDepthBins create(BAMPainter.View bpv, List<OgmBamDetailedRead> bamDetailedReads) {
        // Both ends are inclusive, so chromStart 100 and chromEnd 104 give 5 bins.
        OgmBamDetailedDepthBin[] depthBins = new OgmBamDetailedDepthBin[bpv.chromEnd - bpv.chromStart + 1];
        for (int b = 0; b < depthBins.length; b++) {
            int chromPos = bpv.chromStart + b;
            // A bin reaches half a nucleotide either side of its position, centering the position
            // in the bin.
            double pixLeft = bpv.pixPerNuc * ((chromPos - 0.5D) - bpv.chromLeft) + bpv.viewXMin;
            double pixRight = bpv.pixPerNuc * ((chromPos + 0.5D) - bpv.chromLeft) + bpv.viewXMin;
            depthBins[b] = new OgmBamDetailedDepthBin(pixLeft, pixRight);
        }
        addReadsToBins(bpv, bamDetailedReads, depthBins);
        for (OgmBamDetailedRead read : bamDetailedReads) {
            for (OgmBamDetailedRead.OgmLabel label : read.getOgmLabels()) {
                // Label spans are clamped to the bins: a label from 98 to 101 with chromStart 100
                // fills bins 0 and 1. A label wholly outside the view gives first above last, and
                // no bin is touched.
                int firstBinIndex = Math.max(0, label.getStart() - bpv.chromStart);
                int lastBinIndex = Math.min(depthBins.length - 1, label.getEnd() - bpv.chromStart);
                for (int binIndex = firstBinIndex; binIndex <= lastBinIndex; binIndex++) {
                    depthBins[binIndex].addLabel(label.isResolved());
                }
            }
        }
        return new OgmBamDetailedDepthBins(depthBins);
    }
}
