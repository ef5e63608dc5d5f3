package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.util.Optional;

/**
 * Draws depth of NGS BAM track using detailed reads and the reference sequence.
 */
class NgsBamDetailedDepthPainter extends BAMDetailedDepthPainter {
    private final SequenceTrackCache referenceSequenceCache;
    private final NgsBamDetailedReadCache bamDetailedReadCache;

    /** Makes a new painter for detailed NGS BAM read depth and bases */
    NgsBamDetailedDepthPainter(BAMFileTrack track,
                               SequenceTrackCache referenceSequenceCache,
                               NgsBamDetailedReadCache bamDetailedReadCache) {
        super(track);
        this.referenceSequenceCache = referenceSequenceCache;
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    /**
     * Tells if {@link BAMLocalFileSelector} is opening a dialog to
     * select a BAM file for a local session.
     *
     * @return true if waiting for user to select a BAM file, else false.
     */
    boolean isLocalBamFileSelecting() {
        return bamDetailedReadCache.isLocalBamFileSelecting(hardRepaintCacheListener);
    }

    /**
     * Tells if {@link BAMLocalFileSelector} has a local BAM file available.
     *
     * @return true if a BAM file is available, else false.
     */
    boolean isLocalBamFileAvailable() {
        return bamDetailedReadCache.isLocalBamFileAvailable();
    }

    /**
     * Creates bins representing the NGS BAM's read depth for the current view.
     *
     * @param bpv         the current view
     * @param isOpen      whether the track is open
     * @param isPrinting  true to wait for the caches to return data,
     *                    false to request it without blocking
     * @return the depth bins, or bins holding a message if data is unavailable
     */
    @Override
    NgsBamDetailedDepthBins createDepthBins(BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {
        // Maps the view's chromosome to the BAM header's sequence index. -1 means the BAM has no
        // sequence for this chromosome, and then neither the reference nor the reads are fetched.
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);

        NgsBamDetailedDepthBins depthBins;
        if (refIndex == -1) {
            depthBins = new NgsBamDetailedDepthBins("No BAM data for this chromosome.");
        } else {
            // When printing, the call waits so the printed page gets real data. On screen the call
            // must not block, so hardRepaintCacheListener is passed in with the request.
            byte[] refSubSeq = isPrinting
                    ? referenceSequenceCache.getBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd)
                    : referenceSequenceCache.getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd,
                                                            hardRepaintCacheListener);
            // An empty array means the reference is not ready or could not be fetched. The cache's
            // own message is shown when it has one, else a generic one.
            if (refSubSeq.length == 0) {
                String message = referenceSequenceCache.getMessage();
                if (message == null) {
                    message = "Unable to get reference sequence from server";
                }
                depthBins = new NgsBamDetailedDepthBins(message);
            } else {
                // The reads request holds the fetched reference, because each read's mismatches
                // are computed against this exact subsequence starting at chromStart.
                BAMDetailedReadsRequest readsRequest =
                        new BAMDetailedReadsRequest(bpv.chromStart, refSubSeq);
                Optional<BAMStackedReads<NgsBamDetailedRead>> optStackedReads;
                if (isPrinting) {
                    optStackedReads = bamDetailedReadCache.getBlocking(refIndex, readsRequest);
                } else {
                    optStackedReads = bamDetailedReadCache
                            .getNonBlocking(refIndex, readsRequest, hardRepaintCacheListener);
                }
                // An empty Optional means the reads are not ready or failed, so a message is shown
                // in place of depth bins.
                if (optStackedReads.isPresent()) {
                    BAMStackedReads<NgsBamDetailedRead> stackedReads = optStackedReads.get();
                    depthBins = NgsBamDetailedDepthBins.create(bpv, refSubSeq, stackedReads.getReads());
                } else {
                    String message = bamDetailedReadCache.getMessage();
                    if (message == null) {
                        message = "Unable to get reads from BAM file.";
                    }
                    depthBins = new NgsBamDetailedDepthBins(message);
                }
            }
        }
        return depthBins;
    }
}
