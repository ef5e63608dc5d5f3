/*
 * Paints a stack of detailed sequencing reads onto a track, or a text message when no read stack
 * is available. paint asks the subclass for reads or a message and dispatches to paintReads or
 * paintMessage. Reads are drawn only once the track's preferred height equals the height the stack
 * needs, or when printing; otherwise the track is resized and a repaint is queued.
 * ReadCacheListener does the same resizing when a background query finishes. StackReadSize and
 * ReadSize hold the shared row geometry, which the drawing helpers, the visibility test and
 * ReadTooltipFunction all use, so hit-testing matches what is drawn.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

abstract class BAMDetailedReadPainter<R extends BAMDetailedRead> extends BAMReadPainter {
    
    static final double MIN_FONT_HEIGHT = 6.0F;
    static final char BASE_QUALITY_THRESHOLD = 10; // ASCII for "line feed" char    
    static final double BLOCK_MARGIN = 1;
    
    private static final double INSERTION_EXCURSION = 0.2;

    private static final double INSERTION_WIDTH = 1.0;
    private static final double DELETION_INDENT = 0.2;
    private static final Color OPAQUE_DELETION_COLOR = new Color(0.0f, 0.0f, 0.0f, 1.0f);
    private static final Color TRANSPARENT_DELETION_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private static final Color OPAQUE_INSERTION_COLOR = new Color(0.5f, 0.0f, 0.5f, 1.0f);

    BAMDetailedReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        super(track, trackElement);
    }

    /**
     * Returns the stack for refIndex only if it is already available, without waiting;
     * ReadCacheListener uses it after a query completes to size the track.
     */
    abstract Optional<BAMStackedReads<R>> getReadsNonBlocking(View bpv, int refIndex);
    
    abstract ReadsOrMessage<R> getReadsOrMessage(View bpv, boolean isPrinting);

    /**
     * Implemented by subclasses, which are expected to combine configureGraphics, isReadVisible
     * and the shape helpers below using the geometry in rs.
     */
    abstract void drawReads(Graphics2D g2, View bpv, ReadSize rs, List<R> reads, int trackHeight);

    /**
     * Either a stack of reads to draw or a message to show instead
     * (when no stack of reads has been acquired yet).
     */
    interface ReadsOrMessage<T> {
        /**
         * Applies exactly one of the two functions, chosen by the implementing class, and returns
         * its PaintInfo, so callers never have to test which case they hold.
         */
        PaintInfo paintRelevantContent(Function<BAMStackedReads<T>, PaintInfo> readsPainter,
                                       Function<String, PaintInfo> messagePainter);

    }

    static class ReadsOnly<T> implements ReadsOrMessage<T> {
        private final BAMStackedReads<T> stackedReads;

        public ReadsOnly(BAMStackedReads<T> stackedReads) {
            this.stackedReads = stackedReads;
        }
        
        @Override
        public PaintInfo paintRelevantContent(Function<BAMStackedReads<T>, PaintInfo> readsPainter,
                                              Function<String, PaintInfo> messagePainter) {
            return readsPainter.apply(stackedReads);
        }
        
    }

    static class MessageOnly<T> implements ReadsOrMessage<T> {
        private final String message;

        public MessageOnly(String message) {
            this.message = message;
        }
        
        @Override
        public PaintInfo paintRelevantContent(Function<BAMStackedReads<T>, PaintInfo> readsPainter,
                                              Function<String, PaintInfo> messagePainter) {
            return messagePainter.apply(message);
        }
        
    }

    class ReadCacheListener implements CacheListener {
        private final View bpv;
        private final int refIndex;
        
        ReadCacheListener(View bpv, int refIndex) {
            this.bpv = bpv;
            this.refIndex = refIndex;
        }

        /**
         * On failure, or when no stack is ready yet, the preferred size is set to null rather than
         * left stale; the hard repaint then lets paint recompute everything.
         */
        @Override
        public void onQueryFinished(boolean wasSuccessful) {
            Dimension preferredSize = null;
            if (wasSuccessful) {
                Optional<BAMStackedReads<R>> optStackedReads = getReadsNonBlocking(bpv, refIndex);
                preferredSize = optStackedReads.map(this::calcPreferredSize)
                        .orElse(null);
            }
            track.setPreferredSize(preferredSize);
            track.hardRepaint();
        }

        /**
         * Width is Integer.MAX_VALUE so only the height constrains layout; the height uses the
         * same formula as calcPrefHeightForStack, which paintReads compares against.
         */
        private Dimension calcPreferredSize(BAMStackedReads<R> stackedReads) {
            int stackDepth = stackedReads.getDepth();
            StackReadSize rs = new StackReadSize(bpv.pixPerNuc);
            int preferredHeight = (int) Math.round(
                    rs.calcImageHeight(stackDepth));
            return new Dimension(Integer.MAX_VALUE, preferredHeight);
        }
    }
    
    @Override
    protected PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        ReadsOrMessage<R> readsOrMessage = getReadsOrMessage(bpv, isPrinting);
        return readsOrMessage.paintRelevantContent(
                stackedReads -> paintReads(g2, bpv, isOpen, isPrinting, stackedReads),
                message -> paintMessage(g2, bpv, isOpen, message));
    }

    private PaintInfo paintReads(Graphics2D g2, View bpv,
                                 boolean isOpen, boolean isPrinting,
                                 BAMStackedReads<R> stackedReads) {
        PaintInfo paintInfo;
        // Drawing waits until the track height fits the whole stack, because the scroll offset and
        // row positions depend on it; printing skips the check since the printed image is not
        // resized through the track.
        if (isPrefSizeMatchedToStackDepth(bpv, stackedReads.getDepth()) || isPrinting) {
            Timing timing = new Timing((Class) null);
            timing.show("BAMDetailedReadCache.get()");
            List<R> bamDetailedReads = stackedReads.getReads();

            // A closed track is treated as unscrolled, so row 0 is drawn at the top.
            int scrollOffsetY = isOpen ? trackElement.getTrackView().getScrollOffsetY() : 0;
            int trackHeight = track.getHeight();
            ReadSize rs = new ReadSize(bpv.pixPerNuc, scrollOffsetY, g2);

            drawReads(g2, bpv, rs, bamDetailedReads, trackHeight);

            // The tooltip function keeps this exact ReadSize and read list, so hover lookups use
            // the geometry of this paint.
            paintInfo = new PaintInfo(EMPTY_PAINT_INFO.yAxisLabels,
                    new ReadTooltipFunction(bpv, rs, bamDetailedReads));
            timing.show("drawing");
        } else {
            drawMessage(g2, bpv, isOpen, "Adjusting scrolling...");
            paintInfo = EMPTY_PAINT_INFO;
            // Resizing happens during paint, so the repaint is queued on the event thread instead
            // of being run here; the next paint should then find a matching height and draw the
            // reads.
            int preferredHeight = calcPrefHeightForStack(bpv, stackedReads.getDepth());
            Dimension preferredSize =
                    new Dimension(Integer.MAX_VALUE, preferredHeight);

            track.setPreferredSize(preferredSize);
            SwingUtilities.invokeLater(track::hardRepaint);
        }
        return paintInfo;
    }

    private PaintInfo paintMessage(Graphics2D g2, View bpv, boolean isOpen, String message) {
        drawMessage(g2, bpv, isOpen, message);
        return EMPTY_PAINT_INFO;
    }

    private boolean isPrefSizeMatchedToStackDepth(View bpv, int stackDepth) {
        int stackHeight = calcPrefHeightForStack(bpv, stackDepth);
        // Exact equality between the stored height and the rounded integer; any zoom change that
        // alters the read height makes this false until the track is resized.
        return track.hasPreferredSize() &&
                track.getPreferredSize().getHeight() == stackHeight;
    }

    private static int calcPrefHeightForStack(View bpv, int stackDepth) {
        StackReadSize rs = new StackReadSize(bpv.pixPerNuc);
        return (int) Math.round(
                rs.calcImageHeight(stackDepth));
    }

    /**
     * Holds parameters that define the size of a read image in the read stack.
     */
    static class StackReadSize {
        final double readHeight;
        final double readMargin;
        final double readStride; // distance between consecutive read tops.

        // Height constraints.
        private static final double MIN_HEIGHT = 5;
        private static final double MAX_HEIGHT = 12.0;

        // Constraints on read-length converted to read height.
        // So, if we've magnifies the image, we need to make the
        // rectangle relatively bigger. But not that big.
        private static final double ASPECT = 1.5;

        private static final double MARGIN = 0.15;

        /**
         * readHeight is 1.5 pixels per nucleotide, clamped to [5, 12]: pixPerNuc 4 gives 6 with
         * margin 0.9 and stride 6.9; pixPerNuc 2 gives 5; pixPerNuc 20 gives 12.
         */
        StackReadSize(double pixPerNuc) {
            // If we've zoomed in too far, the height of a nucleotide
            // in the reference gets catastrophically large.
            // Constrain it.
            this.readHeight = Math.max(MIN_HEIGHT,
                    Math.min(ASPECT * pixPerNuc, MAX_HEIGHT));
            readMargin = MARGIN * readHeight;
            this.readStride = readHeight + readMargin;
        }

        /*
         * @param stackHeight number of reads stacked up along the y-axis
         */
        double calcImageHeight(int stackHeight) {
            // One leading margin plus a stride per row, so every read has a margin above it: depth
            // 10 at stride 6.9 gives 0.9 + 69 = 69.9, rounded by callers to 70.
            return readMargin +
                    (stackHeight * readStride);
        }
    }

    /**
     * Holds parameters that define the size of a read image.
     *
     * These variables are one-time calculations shared by the repeated
     * calls to draw a list of detailed reads.
     */
    static class ReadSize extends StackReadSize {
        private static final double ARROW_EXTENT = 0.5;
        private static final double MIN_ARROW_EXTENT = 4.0;

        private static final double FONT_HEIGHT = 0.8; // fraction of block height
        final double fontHeight;
        private static final double BOLD_THRESHOLD = 6.0;

        final double arrowExtent;
        final int scrollOffsetY;
        final Font font;
        final FontMetrics fontMetrics;

        ReadSize(double pixPerNuc, int scrollOffsetY, Graphics2D g2) {
            super(pixPerNuc);
            // Font size is 80% of readHeight: a height of 6 gives 4.8, drawn plain at size 5; a
            // height of 12 gives 9.6, drawn bold at size 10.
            this.fontHeight = FONT_HEIGHT * readHeight;

            // Arrow length scales with zoom, but never drops below MIN_ARROW_EXTENT pixels.
            this.arrowExtent = Math.max(ARROW_EXTENT * pixPerNuc, MIN_ARROW_EXTENT);

            this.scrollOffsetY = scrollOffsetY;
            int fontStyle = (fontHeight < BOLD_THRESHOLD) ? Font.PLAIN : Font.BOLD;
            font = new DefaultFont(fontStyle, (int) Math.round(fontHeight));
            // Metrics come from the graphics context being painted, so text measurements match the
            // target device.
            fontMetrics = g2.getFontMetrics(font);
        }
    }

    void configureGraphics(Graphics2D g2, ReadSize rs) {
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // The font is installed only when it is at least 6 pixels high, which means readHeight is
        // at least 7.5; since the bold threshold is also 6, any font set here is bold.
        if (rs.fontHeight >= MIN_FONT_HEIGHT) {
            g2.setFont(rs.font);
        }
    }

    boolean isReadVisible(ReadSize rs, int trackHeight, BAMDetailedRead read) {
        // Row top is height * stride + margin, shifted up by the scroll offset; the read counts as
        // visible if any part of [yMin, yMax] overlaps [0, trackHeight].
        double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
        double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;
        return yMin <= trackHeight && yMax >= 0;
    }

    void drawWholeReadShape(Graphics2D g2, View bpv, ReadSize rs, BAMDetailedRead read) {
        // Each base occupies a pixPerNuc-wide cell centred on its position, hence the ±0.5: with
        // pixPerNuc 10, chromLeft 100 and viewXMin 0, bases 100..104 span x from -5 to 55.
        double xMin = bpv.pixPerNuc * (read.start - 0.5 - bpv.chromLeft) + bpv.viewXMin;
        double xMax = bpv.pixPerNuc * (read.end + 0.5 - bpv.chromLeft) + bpv.viewXMin;

        double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
        double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;
        Path2D.Double path = new Path2D.Double();
        // Negative-strand reads get the arrow point at the left end and positive-strand reads at
        // the right end; both points sit at mid-height and lie arrowExtent beyond the body.
        if (read.isOnNegativeStrand()) {
            path.moveTo(xMax, yMax);
            path.lineTo(xMin, yMax);
            path.lineTo(xMin - rs.arrowExtent, (yMin + yMax) / 2.0);
            path.lineTo(xMin, yMin);
            path.lineTo(xMax, yMin);
        } else {
            path.moveTo(xMin, yMin);
            path.lineTo(xMax, yMin);
            path.lineTo(xMax + rs.arrowExtent, (yMin + yMax) / 2.0);
            path.lineTo(xMax, yMax);
            path.lineTo(xMin, yMax);
        }
        path.closePath();
        Area subtractedArea = new Area(path);

        // subtract deletions
        Rectangle2D.Double eraseBlock = new Rectangle2D.Double(0, rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY, 1, rs.readHeight);
        for (BAMDetailedRead.Deletion deletion : read.getDeletions()) {
            eraseBlock.x = bpv.pixPerNuc * (deletion.start - bpv.chromLeft - 0.5) + bpv.viewXMin;
            // Deletion end is inclusive, hence + 1: a deletion of bases 102..103 removes 2 *
            // pixPerNuc pixels starting at the left edge of base 102.
            eraseBlock.width = bpv.pixPerNuc * (deletion.end - deletion.start + 1);
            subtractedArea.subtract(new Area(eraseBlock));
        }

        g2.setColor(read.color);
        g2.fill(subtractedArea);
    }

    void drawDeletions(Graphics2D g2, View bpv, ReadSize rs, BAMDetailedRead read) {
        // The connector is inset by 20% of readHeight at top and bottom, leaving a bar 60% of the
        // read height, centred vertically.
        Rectangle2D.Double connectBlock = new Rectangle2D.Double(0, rs.readStride * read.height + rs.readMargin + DELETION_INDENT * rs.readHeight - rs.scrollOffsetY, 1, (1 - 2 * DELETION_INDENT) * rs.readHeight);
        final float[] fractions = new float[] {0, 1};
        final Color[] colors = new Color[] {TRANSPARENT_DELETION_COLOR, OPAQUE_DELETION_COLOR};
        // The gradient runs from transparent at the bar's top to opaque at its middle, and REFLECT
        // mirrors it back to transparent at the bottom, so the bar is darkest along its centre
        // line.
        LinearGradientPaint paint = new LinearGradientPaint((float) 0, (float) connectBlock.y, (float) 0, (float) (connectBlock.y + connectBlock.height / 2), fractions, colors, MultipleGradientPaint.CycleMethod.REFLECT);
        for (BAMDetailedRead.Deletion deletion : read.getDeletions()) {
            connectBlock.x = bpv.pixPerNuc * (deletion.start - bpv.chromLeft - 0.5) + bpv.viewXMin;
            connectBlock.width = bpv.pixPerNuc * (deletion.end - deletion.start + 1);
            g2.setPaint(paint);
            g2.fill(connectBlock);
        }
    }

    void drawInsertions(Graphics2D g2, View bpv, ReadSize rs, BAMDetailedRead read) {
        double yMin = rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY;
        // The triangle's apex is on the read's top edge; its base is 0.2 read-heights below the
        // read's bottom edge, because stride * (height + 1) equals that bottom edge.
        double yMax = rs.readStride * (read.height + 1) + DELETION_INDENT * rs.readHeight - rs.scrollOffsetY;
        for (BAMDetailedRead.Insertion insertion : read.getInsertions()) {
            // The marker is centred between the two neighbouring reference positions and is one
            // base wide.
            double nucMid = 0.5 * (insertion.leftNeighbor + insertion.rightNeighbor);
            double xMid = bpv.pixPerNuc * (nucMid - bpv.chromLeft) + bpv.viewXMin;
            double xDif = bpv.pixPerNuc * INSERTION_WIDTH;
            double xMin = xMid - xDif / 2;
            double xMax = xMid + xDif / 2;
            Path2D.Double path = new Path2D.Double();
            path.moveTo(xMid, yMin);
            path.lineTo(xMax, yMax);
            path.lineTo(xMin, yMax);
            path.closePath();
            g2.setColor(OPAQUE_INSERTION_COLOR);
            g2.fill(path);
        }
    }

    static class ReadTooltipFunction implements Fun<ContinuousMouseEvent, String> {
        private final View bpv;
        private final ReadSize rs;
        private final List<? extends BAMDetailedRead> reads;

        ReadTooltipFunction(View bpv, ReadSize rs, List<? extends BAMDetailedRead> reads) {
            this.bpv = bpv;
            this.rs = rs;
            this.reads = reads;
        }

        @Override
        public String eval(ContinuousMouseEvent val) {
            BAMDetailedRead found = null;

            // Uses the same x and y formulas as drawWholeReadShape, but without the arrow tip, so
            // hovering over the tip finds no read.
            for (BAMDetailedRead read : reads) {
                double xMin = bpv.pixPerNuc * (read.start - 0.5 - bpv.chromLeft) + bpv.viewXMin;
                double xMax = bpv.pixPerNuc * (read.end + 0.5 - bpv.chromLeft) + bpv.viewXMin;

                double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
                double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;
                if (val.screenX() >= xMin && val.screenX() <= xMax && val.screenY() >= yMin && val.screenY() <= yMax) {
                    found = read;
                    // keep scanning; a later read covering this point takes precedence.
                }
            }

            if (found != null) {
                // The base index comes from the event's data-space x, rounded to the nearest
                // position, rather than from the screen x used for hit-testing.
                return(getToolTipText(found, Math.round(val.getX())));
            } else {
                return null;
            }
        }

        private String getToolTipText(BAMDetailedRead read, long baseX) {
            StringBuilder builder = new StringBuilder();
            BAMDetailedRead.ReadQuality readQuality = read.getQuality();
            // With no quality data the result is an empty string, not null, whereas eval returns
            // null when no read is under the pointer.
            if (readQuality != null) {
                builder.append("<html>");
                builder.append("Read Name: ");
                builder.append(readQuality.readName);
                builder.append("<br>");
                builder.append("Cigar: ");
                builder.append(readQuality.cigarString);
                builder.append("<br>");
                builder.append("Mapping Quality: ");
                builder.append(readQuality.mapQuality);
                builder.append("<br>");
                builder.append("Base Quality: ");
                // Offset of the hovered base from the read start: baseX 1005 on a read starting at
                // 1000 selects index 5; out-of-range offsets print "Error", and negative quality
                // bytes print "-".
                long indexL = baseX - read.start;
                int index = (int) indexL;
                if (index >= 0 && index < readQuality.baseQuality.length) {
                    byte q = readQuality.baseQuality[index];
                    if (q >= 0) {
                        builder.append(q);
                    } else {
                        builder.append('-');
                    }
                } else {
                    builder.append("Error");
                }
                builder.append("</html>");
            }
            return builder.toString();
        }
    }

}
