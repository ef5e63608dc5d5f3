package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.util.Optional;

/**
 * Draws depth of OGM BAM track using detailed reads to compute counts.
 */
class OgmBamDetailedDepthPainter extends BAMDetailedDepthPainter {
    /**
     * OGM depth needs only reads, so this painter holds no reference sequence cache.
     */
    private final OgmBamDetailedReadCache bamDetailedReadCache;

    /** Makes a new painter for detailed OGM BAM read counts */
    OgmBamDetailedDepthPainter(BAMFileTrack track, OgmBamDetailedReadCache bamDetailedReadCache) {
        super(track);
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    /**
     * Creates bins representing the OGM BAM's molecule and label depth for the current view.
     *
     * @param bpv         the current view
     * @param isOpen      whether the track is open
     * @param isPrinting  true to wait for the read cache to return reads,
     *                    false to request them without blocking
     * @return the depth bins, or bins holding a message if reads are unavailable
     */
    @Override
    OgmBamDetailedDepthBins createDepthBins(BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {
        // -1 means the BAM has no sequence for this chromosome, so no reads are requested.
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);

        OgmBamDetailedDepthBins depthBins;
        if (refIndex == -1) {
            depthBins = new OgmBamDetailedDepthBins("No BAM data for this chromosome.");
        } else {
            // Only the view's range is requested. OGM depth counts molecules and labels and needs
            // no reference bases.
            BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
            Optional<BAMStackedReads<OgmBamDetailedRead>> optStackedReads;
            // When printing, the call waits for the reads. On screen it returns at once and passes
            // hardRepaintCacheListener to the cache.
            if (isPrinting) {
                optStackedReads = bamDetailedReadCache.getBlocking(refIndex, readsRequest);
            } else {
                optStackedReads = bamDetailedReadCache.getNonBlocking(refIndex, readsRequest, hardRepaintCacheListener);
            }
            // An empty Optional means the reads are not ready or failed. The cache's message is
            // used when it has one.
            if (optStackedReads.isPresent()) {
                BAMStackedReads<OgmBamDetailedRead> stackedReads = optStackedReads.get();
                depthBins = OgmBamDetailedDepthBins.create(bpv, stackedReads.getReads());
            } else {
                String message = bamDetailedReadCache.getMessage();
                if (message == null) {
                    message = "Unable to get reads from BAM file.";
                }
                depthBins = new OgmBamDetailedDepthBins(message);
            }
        }
        return depthBins;
    }
}
