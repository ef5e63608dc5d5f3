package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Optional;

/**
 * Draws NGS BAM reads with their mismatches, deletions and insertions.
 */
class NgsBamDetailedReadPainter extends BAMDetailedReadPainter<NgsBamDetailedRead> {
    private final SequenceTrackCache referenceSequenceCache;
    private final NgsBamDetailedReadCache bamDetailedReadCache;

    /** Makes a new painter for detailed NGS BAM reads */
    NgsBamDetailedReadPainter(BAMFileTrack track,
                              BAMFileElement trackElement,
                              SequenceTrackCache referenceSequenceCache,
                              NgsBamDetailedReadCache bamDetailedReadCache) {
        super(track, trackElement);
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
     * Gets cached NGS reads for a genomic view or an empty optional if NGS
     * reads not ready for it.
     *
     * @param bpv      the view
     * @param refIndex the reference chromosome name index
     * @return cached NGS reads or empty optional if none for view
     */
    @Override
    Optional<BAMStackedReads<NgsBamDetailedRead>> getReadsNonBlocking(BAMPainter.View bpv, int refIndex) {
        // Called with a null listener rather than hardRepaintCacheListener.
        byte[] refSubSeq = referenceSequenceCache
                .getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd, null);
        BAMDetailedReadsRequest readsRequest =
                new BAMDetailedReadsRequest(bpv.chromStart, refSubSeq);
        // Without reference bases a read request cannot be built, so the reads cache is not
        // queried and an empty Optional is returned.
        return (refSubSeq.length == 0)
                ? Optional.empty()
                : bamDetailedReadCache.getNonBlocking(refIndex, readsRequest, null);
    }

    /**
     * Gets NGS reads or a message for a genomic view.
     *
     * @param bpv        the view
     * @param isPrinting true to wait for the caches to return data,
     *                   false to request it without blocking
     * @return reads or a message to paint for the view
     */
    @Override
    BAMDetailedReadPainter.ReadsOrMessage<NgsBamDetailedRead> getReadsOrMessage(BAMPainter.View bpv,
                                                                                boolean isPrinting) {
        // -1 means the BAM has no sequence for this chromosome, so a message is drawn and nothing
        // is fetched.
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);

        BAMDetailedReadPainter.ReadsOrMessage<NgsBamDetailedRead> readsOrMessage;
        if (refIndex == -1) {
            readsOrMessage = new MessageOnly<>("No BAM data for this chromosome.");
        } else {
            // When printing, the call waits for the reference. On screen it must return at once
            // and hands hardRepaintCacheListener to the cache.
            byte[] refSubSeq = isPrinting
                    ? referenceSequenceCache.getBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd)
                    : referenceSequenceCache.getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd,
                                                            hardRepaintCacheListener);
            // An empty array means no reference yet or a failed fetch. The cache's message is
            // preferred over the generic text.
            if (refSubSeq.length == 0) {
                String message = referenceSequenceCache.getMessage();
                if (message == null) {
                    message = "Unable to get reference sequence from server";
                }
                readsOrMessage = new MessageOnly<>(message);
            } else {
                BAMDetailedReadsRequest readsRequest =
                        new BAMDetailedReadsRequest(bpv.chromStart, refSubSeq);
                Optional<BAMStackedReads<NgsBamDetailedRead>> optStackedReads;
                if (isPrinting) {
                    optStackedReads = bamDetailedReadCache.getBlocking(refIndex, readsRequest);
                } else {
                    // Unlike the depth painter, the reads query gets a listener that carries this
                    // view and refIndex.
                    ReadCacheListener listener = new ReadCacheListener(bpv, refIndex);
                    optStackedReads = bamDetailedReadCache.getNonBlocking(refIndex, readsRequest, listener);
                }
                if (optStackedReads.isPresent()) {
                    readsOrMessage = new ReadsOnly<>(optStackedReads.get());
                } else {
                    String message = bamDetailedReadCache.getMessage();
                    if (message == null) {
                        message = "Unable to get reads from BAM file.";
                    }
                    readsOrMessage = new MessageOnly<>(message);
                }
            }
        }
        return readsOrMessage;
    }

    /**
     * Draws detailed NGS BAM reads.
     *
     * @param g2               Java Graphics2D for track painting
     * @param bpv              the current view
     * @param rs               read size (layout)
     * @param bamDetailedReads the reads to draw
     * @param trackHeight      the height of the track
     */
    @Override
    void drawReads(Graphics2D g2,
                   BAMPainter.View bpv,
                   BAMDetailedReadPainter.ReadSize rs,
                   List<NgsBamDetailedRead> bamDetailedReads,
                   int trackHeight) {
        configureGraphics(g2, rs);
        for (NgsBamDetailedRead read : bamDetailedReads) {
            // Reads outside the visible rows are skipped entirely.
            if (isReadVisible(rs, trackHeight, read)) {
                drawWholeReadShape(g2, bpv, rs, read);
                // Letters need a font of at least 6 pixels and font metrics. Otherwise coloured
                // blocks are drawn, so drawMismatchesAsLetters never sees null metrics.
                if ((rs.fontHeight >= 6D) && (rs.fontMetrics != null)) {
                    drawMismatchesAsLetters(g2, bpv, rs, read);
                } else {
                    drawMismatchesAsBlocks(g2, bpv, rs, read);
                }
                // Deletions and insertions are drawn after the mismatches, so they paint over
                // them.
                drawDeletions(g2, bpv, rs, read);
                drawInsertions(g2, bpv, rs, read);
            }
        }
    }

    private void drawMismatchesAsBlocks(Graphics2D g2,
                                        BAMPainter.View bpv,
                                        BAMDetailedReadPainter.ReadSize rs,
                                        NgsBamDetailedRead read) {
        double x = 0D;
        // The block sits 1 pixel inside the read row on top and bottom. For example, stride 10,
        // height 3, margin 2 and scroll 0 give y = 33; a readHeight of 8 gives ht = 6.
        double y = rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY + 1D;
        // One pixel narrower than a base, leaving a gap between adjacent mismatch blocks.
        double wd = bpv.pixPerNuc - 1D;
        double ht = rs.readHeight - 2D;
        Rectangle2D.Double block = new Rectangle2D.Double(x, y, wd, ht);
        for (NgsBamDetailedRead.Mismatch mismatch : read.getMismatches()) {
            // For example, pixPerNuc 4, position 105, chromLeft 100 and viewXMin 20 give x = 40.5.
            block.x = (bpv.pixPerNuc * (mismatch.position - bpv.chromLeft) + bpv.viewXMin + 0.5D);
            char base = (char) mismatch.base;
            // Bases with quality below 10 are lower-cased before the colour lookup.
            if (mismatch.quality < 10) {
                base = Character.toLowerCase(base);
            }
            Color color = SequenceTrackElement.getNucleotideColor(base);
            g2.setColor(color);
            g2.fill(block);
        }
    }

    private void drawMismatchesAsLetters(Graphics2D g2,
                                         BAMPainter.View bpv,
                                         BAMDetailedReadPainter.ReadSize rs,
                                         NgsBamDetailedRead read) {
        double yCen = rs.readStride * read.height + rs.readMargin + rs.readHeight / 2D - rs.scrollOffsetY;
        for (NgsBamDetailedRead.Mismatch mismatch : read.getMismatches()) {
            char nucChar = (char) mismatch.base;
            // Only the colour uses the quality-masked base. The drawn letter keeps its original
            // case.
            char maskedNuc = (mismatch.quality < 10) ? Character.toLowerCase(nucChar) : nucChar;
            Color color = SequenceTrackElement.getNucleotideColor(maskedNuc);
            String nucString = Character.toString(nucChar);
            Rectangle2D nucBounds = rs.fontMetrics.getStringBounds(nucString, g2);
            double msgX = nucBounds.getX();
            double msgY = nucBounds.getY();
            double msgWidth = nucBounds.getWidth();
            double msgHeight = nucBounds.getHeight();
            // Subtracting the bounds' x offset and half the width centres the glyph on the base's
            // pixel position.
            double x = (bpv.pixPerNuc * (mismatch.position - bpv.chromLeft) + bpv.viewXMin) - msgX - msgWidth / 2D;
            // Bounds y is measured from the baseline, so subtracting it puts the glyph's vertical
            // centre at yCen.
            double y = yCen - msgHeight / 2D - msgY;
            g2.setColor(color);
            g2.drawString(nucString, (float) x, (float) y);
        }
    }
}
