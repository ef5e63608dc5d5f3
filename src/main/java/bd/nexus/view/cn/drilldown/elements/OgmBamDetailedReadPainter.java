/*
 * Paints detailed OGM reads for a BAM track, taking them from an OgmBamDetailedReadCache.
 * getReadsOrMessage maps the view's chromosome to a BAM reference index and asks the cache for
 * stacked reads. When printing it waits for them. On screen it does not wait and passes a listener
 * tied to this view. If no reads come back it returns a message instead. drawReads then paints
 * each visible read in layers: whole shape, OGM indel blocks, deletions, insertions and OGM label
 * blocks. Later layers paint over earlier ones, so label blocks end up on top.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Optional;

class OgmBamDetailedReadPainter extends BAMDetailedReadPainter<OgmBamDetailedRead> {
    private final OgmBamDetailedReadCache bamDetailedReadCache;

    OgmBamDetailedReadPainter(BAMFileTrack track, BAMFileElement trackElement, OgmBamDetailedReadCache bamDetailedReadCache) {
        super(track, trackElement);
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    @Override
    Optional<BAMStackedReads<OgmBamDetailedRead>> getReadsNonBlocking(BAMPainter.View bpv, int refIndex) {
        BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
        return this.bamDetailedReadCache.getNonBlocking(refIndex, readsRequest, null);
    }

    @Override
    BAMDetailedReadPainter.ReadsOrMessage<OgmBamDetailedRead> getReadsOrMessage(BAMPainter.View bpv, boolean isPrinting) {
        int refIndex = this.bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);
        BAMDetailedReadPainter.ReadsOrMessage<OgmBamDetailedRead> readsOrMessage;
        if (refIndex == -1) {
            readsOrMessage = new BAMDetailedReadPainter.MessageOnly<>("No BAM data for this chromosome.");
        } else {
            BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
            Optional<BAMStackedReads<OgmBamDetailedRead>> optStackedReads;
            // A printed page cannot be repainted later, so printing blocks until the reads are
            // ready. Screen painting must not stall, so it registers a listener for this view and
            // reference instead.
            if (isPrinting) {
                optStackedReads = this.bamDetailedReadCache.getBlocking(refIndex, readsRequest);
            } else {
                BAMDetailedReadPainter<OgmBamDetailedRead>.ReadCacheListener listener = new BAMDetailedReadPainter.ReadCacheListener(bpv, refIndex);
                optStackedReads = this.bamDetailedReadCache.getNonBlocking(refIndex, readsRequest, listener);
            }
            if (optStackedReads.isPresent()) {
                readsOrMessage = new BAMDetailedReadPainter.ReadsOnly<>(optStackedReads.get());
            } else {
                // An empty result shows the cache's own message when it has one, else a fixed
                // fallback text.
                String message = this.bamDetailedReadCache.getMessage();
                if (message == null) { message = "Unable to get reads from BAM file."; }
                readsOrMessage = new BAMDetailedReadPainter.MessageOnly<>(message);
            }
        }
        return readsOrMessage;
    }

    @Override
    void drawReads(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs, List<OgmBamDetailedRead> bamDetailedReads, int trackHeight) {
        configureGraphics(g2, rs);
        for (OgmBamDetailedRead read : bamDetailedReads) {
            // Reads that are outside the track's visible rows are skipped entirely, so none of
            // their layers are drawn.
            if (isReadVisible(rs, trackHeight, read)) {
                drawWholeReadShape(g2, bpv, rs, read);
                drawOgmIndelBlocks(g2, bpv, rs, read);
                drawDeletions(g2, bpv, rs, read);
                drawInsertions(g2, bpv, rs, read);
                drawOgmLabelBlocks(g2, bpv, rs, read);
            }
        }
    }

    private void drawOgmIndelBlocks(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs, OgmBamDetailedRead read) {
        Rectangle2D.Double block = new Rectangle2D.Double();
        // Row top is the read's stack row times the stride plus the margin, less the vertical
        // scroll, moved down 1 px; with a height 2 px less this leaves 1 px of the read showing
        // above and below. Example: stride 10, row 3, margin 2, scroll 5 gives y = 28, and
        // readHeight 8 gives height 6.
        block.y = (rs.readStride * read.height) + rs.readMargin - rs.scrollOffsetY + 1.0;
        block.height = rs.readHeight - 2.0;
        for (OgmBamReadIndel ogmIndel : read.getOgmIndels()) {
            int labelStart = ogmIndel.getStart();
            int labelEnd = ogmIndel.getEnd();
            // The block spans from the left edge of its first base (start - 0.5) to the right edge
            // of its last (end + 0.5). Example: pixPerNuc 2, chromLeft 100, viewXMin 0, start 110,
            // end 112 gives x = 19 and width = 25 - 19 = 6, that is 3 bases at 2 px.
            block.x = (bpv.pixPerNuc * (labelStart - bpv.chromLeft - 0.5)) + bpv.viewXMin;
            block.width = (bpv.pixPerNuc * (labelEnd - bpv.chromLeft + 0.5)) + bpv.viewXMin - block.x;
            // Only blocks that overlap the visible x range are filled, so off-screen indels cost
            // no drawing.
            if ((bpv.viewXMin <= block.getMaxX() && block.getMinX() <= bpv.viewXMax)) {
                // Set the correct color then paint the block (using Graphics2D.fill()).
                g2.setColor(ogmIndel.calcColor());
                g2.fill(block);
            }
        }
    }

    private void drawOgmLabelBlocks(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs, OgmBamDetailedRead read) {
        Rectangle2D.Double block = new Rectangle2D.Double();
        // Blocks height is a little less than read height.
        block.y = (rs.readStride * read.height) + rs.readMargin - rs.scrollOffsetY + 1.0;
        block.height = rs.readHeight - 2.0;
        // Same geometry as the indel blocks; only the colour source differs, taken directly from
        // each label rather than computed.
        for (OgmBamDetailedRead.OgmLabel ogmLabel : read.getOgmLabels()) {
            int labelStart = ogmLabel.getStart();
            int labelEnd = ogmLabel.getEnd();
            block.x = (bpv.pixPerNuc * (labelStart - bpv.chromLeft - 0.5)) + bpv.viewXMin;
            block.width = (bpv.pixPerNuc * (labelEnd - bpv.chromLeft + 0.5)) + bpv.viewXMin - block.x;
            if ((bpv.viewXMin <= block.getMaxX() && block.getMinX() <= bpv.viewXMax)) {
                // Set the correct color then paint the block (using Graphics2D.fill()).
                g2.setColor(ogmLabel.getColor());
                g2.fill(block);
            }
        }
    }
}
