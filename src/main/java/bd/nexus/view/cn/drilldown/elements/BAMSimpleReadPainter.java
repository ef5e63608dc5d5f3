/*
 * Fetches the stacked reads for the view's range and draws each read as a filled bar in the row
 * given by read.height. Bars are drawn only once the track's preferred height equals the height
 * that the stack depth needs. Until then, it sets that size, schedules a repaint and shows a
 * message. Fetches made outside printing register a ReadCacheListener. When the background query
 * ends, the listener sets the preferred size from the stack depth, or clears it on failure, and
 * then repaints the track.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Optional;

import javax.swing.SwingUtilities;

/**
 * Paints the stacked reads, one row per stack level.
 */
abstract class BAMSimpleReadPainter<R extends BAMSimpleRead> extends BAMReadPainter {
    
    /**
     * Row k covers y = 3k + 2 to 3k + 4: a 2-pixel bar with a 1-pixel gap before the next row.
     */
    private static final int READ_MARGIN = 2;
    private static final int READ_HEIGHT = 2;
    private static final int READ_STRIDE = 3;

    BAMSimpleReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        super(track, trackElement);
    }

    abstract BAMReadCache<BAMSimpleReadsRequest,R> getReadCache();
    
    /**
     * Fills rect with the read's color. bpv and chrom2pix are passed so that subclasses overriding
     * this can draw more detail.
     */
    void drawRead(
        Graphics2D g2, 
        View bpv, 
        double chrom2pix, 
        R read,
        Rectangle2D.Double rect) {
            g2.setColor(read.color);
            g2.fill(rect);
    }
    
    /**
     * Keeps the view and the reference index from the paint that started the fetch, so it can ask
     * for the same request again once the query is done.
     */
    private class ReadCacheListener implements CacheListener {
        private final View bpv;
        private final int refIndex;
        ReadCacheListener(View bpv, int refIndex) {
            this.bpv = bpv;
            this.refIndex = refIndex;
        }
        @Override
        public void onQueryFinished(boolean wasSuccessful) {
            Dimension preferredSize = null;
            if (wasSuccessful) {
                // A null listener re-reads the finished query without starting a new one; it
                // returns the reads only while that query still matches the request.
                BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
                Optional<BAMStackedReads<R>> optStackedReads = 
                    getReadCache().getNonBlocking(this.refIndex, readsRequest, null);
                // When the query failed or returned no reads, the preferred size is set to null.
                preferredSize = optStackedReads.map(this::calcPreferredSize).orElse(null);
            }
            track.setPreferredSize(preferredSize);
            track.hardRepaint();
        }
        private Dimension calcPreferredSize(BAMStackedReads<R> stackedReads) {
            int stackDepth = stackedReads.getDepth();
            int preferredHeight = calcPrefHeightForStack(stackDepth);
            // A width of Integer.MAX_VALUE leaves the height as the only constraint.
            return new Dimension(Integer.MAX_VALUE, preferredHeight);
        }
    }

    @Override
    protected PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        PaintInfo paintInfo = EMPTY_PAINT_INFO;
        int refIndex = getReadCache().getBamFileChromIndex(bpv.chromIndex);
        if (refIndex==-1) {
            drawMessage(g2, bpv, isOpen, "No BAM data for this chromosome.");
        } else {
            Timing timing = new Timing((Class) null);
            BAMSimpleReadsRequest readsRequest = new BAMSimpleReadsRequest(bpv.chromStart, bpv.chromEnd);
            Optional<BAMStackedReads<R>> optStackedReads;
            if (isPrinting) {
                optStackedReads = getReadCache().getBlocking(refIndex, readsRequest);
            } else {
                // Each non-printing paint creates a new listener tied to that paint's view.
                ReadCacheListener listener = new ReadCacheListener(bpv, refIndex);
                optStackedReads = getReadCache().getNonBlocking(refIndex, readsRequest, listener);
            }
            if (optStackedReads.isPresent()) {
                BAMStackedReads<R> stackedReads = optStackedReads.get();
                paintReads(g2, bpv, isOpen, isPrinting, timing, stackedReads);
            } else {
                String message = getReadCache().getMessage();
                if (message==null) {
                    message = "Unable to get reads from BAM file.";
                }
                drawMessage(g2, bpv, isOpen, message);
            }
        }
        return paintInfo;
    }
    
    private void paintReads(
        Graphics2D g2,
        View bpv,
        boolean isOpen,
        boolean isPrinting,
        Timing timing,
        BAMStackedReads<R> stackedReads) {
            // Printing skips the height check and draws right away.
            if (isPrefSizeMatchedToStackDepth(stackedReads.getDepth()) || isPrinting) {
                timing.show("BAMSimpleReadCache.get()");
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                // draw reads
                    double chrom2pix = (bpv.viewXMax-bpv.viewXMin) / (bpv.chromRight-bpv.chromLeft);
                    // Scrolling applies only to the open track; the closed track draws from row 0.
                    int scrollOffsetY = isOpen ? this.trackElement.getTrackView().getScrollOffsetY() : 0;
                    int trackHeight = this.track.getHeight();
                    Rectangle2D.Double rect = new Rectangle2D.Double();
                    for (R read : stackedReads.getReads()) {
                        // With chromStart 100, chrom2pix 2.0 and viewXMin 55, a read from 101 to
                        // 105 gets x = 55 and width = 2 * 5 = 10, which covers its 5 nucleotides.
                        rect.x = chrom2pix * (read.start-bpv.chromStart-1) + bpv.viewXMin;
                        rect.width = chrom2pix * (read.end-bpv.chromStart) + bpv.viewXMin - rect.x;
                        // y = 3 * read.height + 2 - scrollOffsetY, and the height expression
                        // reduces to READ_HEIGHT. Row 4 with no scroll gives y = 14 and height 2.
                        rect.y = read.height * READ_STRIDE + READ_MARGIN - scrollOffsetY;
                        rect.height = read.height * READ_STRIDE + READ_MARGIN + READ_HEIGHT - scrollOffsetY - rect.y; 
                        // Skips bars that lie wholly above or below the visible track height.
                        if ((rect.y<=trackHeight) && (rect.y+rect.height>=0.0)) {
                            drawRead(g2, bpv, chrom2pix, read, rect);
                        }
                    }
                timing.show("drawing");
            } else {
                // invokeLater runs the repaint after the current paint returns, once the new
                // preferred size has been set.
                drawMessage(g2, bpv, isOpen, "Adjusting scrolling...");
                int preferredHeight = calcPrefHeightForStack(stackedReads.getDepth());
                Dimension preferredSize = new Dimension(Integer.MAX_VALUE, preferredHeight);
                this.track.setPreferredSize(preferredSize);
                SwingUtilities.invokeLater(this.track::hardRepaint);
            }
    }
    
    private boolean isPrefSizeMatchedToStackDepth(int stackDepth) {
        int stackHeight = calcPrefHeightForStack(stackDepth);
        // Requires an exact match with the computed height. Any other height, or no preferred size
        // at all, sends paintReads down the adjusting branch.
        return this.track.hasPreferredSize()
            && this.track.getPreferredSize().getHeight()==stackHeight;
    }
    
    /**
     * Stack depth 10 gives 10 * 3 + 2 + 2 = 34 pixels.
     */
    private static int calcPrefHeightForStack(int stackDepth) {
        return (stackDepth * READ_STRIDE) + READ_MARGIN + READ_HEIGHT;
    }
    
}
