/*
 * On each paint, builds a view from the track's chromosome and view, chooses a painter by the
 * view's span from an ascending list of levels, falling back to the wide painter, and stores the
 * returned PaintInfo. The border paints the y-axis labels from that stored PaintInfo, and pick
 * evaluates its tooltip function, so both show what the last paint drew. The four factories differ
 * only in painters, limits and whether a local file state gates the detailed and simple painters.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.nexus.view.track.BAMTrackView;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.border.EmptyBorder;

import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * The scene of a BAM track: it picks the painter for the width of the view (single reads and
 * bases close in, plain reads further out, whole-file depth or a hint to zoom in beyond), paints
 * with it, and keeps what the painter returned for the y-axis labels of the track's border and
 * for tooltips.
 */
public class BAMFileElement extends ViewElementAdapter<Void> {
    /**
     * Span limits in reference positions, inclusive: for NGS at most 2500 shows the detailed
     * painter and at most 100000 the simple one; the OGM limits play the same roles.
     */
    static final int NGS_MAX_DETAILED_SPAN = 2_500;
    static final int NGS_MAX_READS_SPAN = 100_000;
    static final int OGM_MAX_DETAILED_SPAN = 1_000_000;
    static final int OGM_MAX_READS_SPAN = 10_000_000;

    private final BAMFileTrack track;
    /**
     * Searched in order, so levels must be added with ascending maxSpan; the first level whose
     * limit fits wins.
     */
    private final List<Level> levels = new ArrayList<>();
    private BAMPainter widePainter;
    /**
     * Set only by the NGS factories; null makes paint skip the file check.
     */
    private LocalFileState localFileState;
    /**
     * The painter of the previous paint, used to notice a change of painter.
     */
    private BAMPainter lastPainter;
    /**
     * Replaced on every paint path, including the early returns, with the empty info when nothing
     * was drawn.
     */
    private BAMPainter.PaintInfo paintInfo = BAMPainter.EMPTY_PAINT_INFO;
    /**
     * Set by pick and read by getToolTipText.
     */
    private String toolTipText;

    private BAMFileElement(BAMFileTrack track) {
        this.track = track;
        track.setBorder(new YAxisLabelBorder());
    }

    public static BAMFileElement createNgsDepthElement(BAMFileTrack track, SequenceTrackCache referenceSequenceCache,
                                                       NgsBamSimpleReadCache simpleReadCache,
                                                       NgsBamDetailedReadCache detailedReadCache,
                                                       BAMEntireDepthBins entireDepthBins) {
        BAMFileElement element = new BAMFileElement(track);
        NgsBamDetailedDepthPainter detailed = new NgsBamDetailedDepthPainter(track, referenceSequenceCache, detailedReadCache);
        element.levels.add(new Level(NGS_MAX_DETAILED_SPAN, detailed));
        element.levels.add(new Level(NGS_MAX_READS_SPAN, new SimpleDepthPainter<>(track, simpleReadCache)));
        // Without whole-file bins the widest views only ask the user to zoom in.
        element.widePainter = entireDepthBins == null ? new MessagePainter("Zoom in to see the read depth.")
                : new BAMEntireDepthPainter(entireDepthBins);
        // Availability comes from the detailed painter but gates the simple depth painter too.
        element.localFileState = new LocalFileState() {
            @Override
            public boolean isSelecting() {
                return detailed.isLocalBamFileSelecting();
            }

            @Override
            public boolean isAvailable() {
                return detailed.isLocalBamFileAvailable();
            }
        };
        return element;
    }

    public static BAMFileElement createNgsReadsElement(BAMFileTrack track, SequenceTrackCache referenceSequenceCache,
                                                       NgsBamSimpleReadCache simpleReadCache,
                                                       NgsBamDetailedReadCache detailedReadCache) {
        BAMFileElement element = new BAMFileElement(track);
        NgsBamDetailedReadPainter detailed = new NgsBamDetailedReadPainter(track, element, referenceSequenceCache, detailedReadCache);
        element.levels.add(new Level(NGS_MAX_DETAILED_SPAN, detailed));
        element.levels.add(new Level(NGS_MAX_READS_SPAN, new SimpleReadPainter<>(track, element, simpleReadCache)));
        element.widePainter = new MessagePainter("Zoom in to see the reads.");
        element.localFileState = new LocalFileState() {
            @Override
            public boolean isSelecting() {
                return detailed.isLocalBamFileSelecting();
            }

            @Override
            public boolean isAvailable() {
                return detailed.isLocalBamFileAvailable();
            }
        };
        return element;
    }

    /**
     * OGM elements have no local file state, so their painters are not gated on a local file.
     */
    public static BAMFileElement createOgmDepthElement(BAMFileTrack track, OgmBamSimpleReadCache simpleReadCache,
                                                       OgmBamDetailedReadCache detailedReadCache) {
        BAMFileElement element = new BAMFileElement(track);
        element.levels.add(new Level(OGM_MAX_DETAILED_SPAN, new OgmBamDetailedDepthPainter(track, detailedReadCache)));
        element.levels.add(new Level(OGM_MAX_READS_SPAN, new SimpleDepthPainter<>(track, simpleReadCache)));
        element.widePainter = new MessagePainter("Zoom in to see the molecule coverage.");
        return element;
    }

    public static BAMFileElement createOgmReadsElement(BAMFileTrack track, OgmBamSimpleReadCache simpleReadCache,
                                                       OgmBamDetailedReadCache detailedReadCache) {
        BAMFileElement element = new BAMFileElement(track);
        element.levels.add(new Level(OGM_MAX_DETAILED_SPAN, new OgmBamDetailedReadPainter(track, element, detailedReadCache)));
        element.levels.add(new Level(OGM_MAX_READS_SPAN, new SimpleReadPainter<>(track, element, simpleReadCache)));
        element.widePainter = new MessagePainter("Zoom in to see the molecules.");
        return element;
    }

    public BAMTrackView getTrackView() {
        return track.getTrackView();
    }

    /**
     * The span is inclusive: chromStart 1000 to chromEnd 3499 is 2500 and still picks the NGS
     * detailed painter, while a span of 3500 picks the simple one.
     */
    private BAMPainter selectPainter(BAMPainter.View bpv) {
        int span = bpv.chromEnd - bpv.chromStart + 1;
        for (Level level : levels) {
            if (span <= level.maxSpan) {
                return level.painter;
            }
        }
        return widePainter;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // A transform the view cannot use, or an empty region, clears the paint info so old labels
        // and tooltips are not shown.
        if (!BAMPainter.View.isValid(global2view) || viewRegion.isEmpty()) {
            paintInfo = BAMPainter.EMPTY_PAINT_INFO;
            return;
        }
        BAMPainter.View bpv = new BAMPainter.View(track.getChromosome(), track.getView());
        BAMPainter painter = selectPainter(bpv);
        // The size check runs only when the painter changes, so leaving a read painter resets the
        // preferred height once.
        if (painter != lastPainter) {
            // A read stack sizes the track; any other content goes back to the default height.
            if (lastPainter instanceof BAMReadPainter && track.hasPreferredSize()) {
                track.setPreferredSize(null);
                track.revalidate();
            }
            lastPainter = painter;
        }
        // The open state comes from the track view when there is one, else from the track itself.
        boolean isOpen = track.getTrackView() != null ? track.getTrackView().isOpen() : track.isOpen();
        boolean isPrinting = track.isPaintingForPrint();
        // The wide painter needs no local file, so it is drawn even when the file is missing; the
        // others give way to a waiting or missing-file message.
        if (painter != widePainter && localFileState != null && !localFileState.isAvailable()) {
            String message = localFileState.isSelecting() ? "Waiting for a BAM/CRAM file to be selected..."
                    : "The BAM/CRAM file is not available.";
            BAMPainter.drawMessage(g, bpv, isOpen, message);
            paintInfo = BAMPainter.EMPTY_PAINT_INFO;
            return;
        }
        paintInfo = painter.paint(g, bpv, isOpen, isPrinting);
    }

    /**
     * The tooltip of what was painted under (x, y), as getToolTipText gives it afterwards.
     */
    @Override
    public Void pick(double x, double y, AffineTransform global2view, Rectangle viewRegion) {
        // Cleared first, so a paint without a tooltip function leaves no old text.
        toolTipText = null;
        if (paintInfo.toolTipFun != null) {
            // A synthetic mouse-moved event at the rounded point, wrapped with the point's global
            // coordinates, is what the painters' tooltip functions take.
            MouseEvent mouseEvent = new MouseEvent(track, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    (int) Math.round(x), (int) Math.round(y), 0, false);
            ContinuousMouseEvent event = new ContinuousMouseEvent(track, mouseEvent,
                    track.getView().displayToGlobalX(x), track.getView().displayToGlobalY(y));
            toolTipText = paintInfo.toolTipFun.eval(event);
        }
        return null;
    }

    @Override
    public String getToolTipText() {
        return toolTipText;
    }

    /**
     * A painter and the largest inclusive span it handles.
     */
    private static final class Level {
        final int maxSpan;
        final BAMPainter painter;

        Level(int maxSpan, BAMPainter painter) {
            this.maxSpan = maxSpan;
            this.painter = painter;
        }
    }

    /**
     * The local BAM/CRAM file state reported by the detailed painter.
     */
    private interface LocalFileState {
        boolean isSelecting();

        boolean isAvailable();
    }

    /**
     * The track's margins, where the labels of the last paint are drawn; a label that would
     * overlap one of higher priority (a lower number) is left out.
     */
    private class YAxisLabelBorder extends EmptyBorder {
        YAxisLabelBorder() {
            super(0, (int) BAMPainter.View.LEFT_MARGIN, 0, (int) BAMPainter.View.RIGHT_MARGIN);
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Sorting a copy leaves the painter's array in its own order.
            BAMPainter.YAxisLabel[] labels = paintInfo.yAxisLabels.clone();
            Arrays.sort(labels, Comparator.comparingInt(label -> label.priority));
            List<BAMPainter.YAxisLabel> shown = new ArrayList<>();
            // One copy of the graphics serves all labels and is disposed afterwards, so label
            // painting cannot alter the border's graphics.
            Graphics labelGraphics = g.create();
            for (BAMPainter.YAxisLabel label : labels) {
                double labelHeight = label.font.getSize2D();
                // Two labels overlap when their y positions are closer than the font size of the
                // label being placed; the kept one has equal or higher priority.
                boolean overlaps = shown.stream().anyMatch(other -> Math.abs(other.labelY - label.labelY) < labelHeight);
                if (!overlaps) {
                    shown.add(label);
                    label.paint(c, labelGraphics, x, y, width, height);
                }
            }
            labelGraphics.dispose();
        }
    }

    /**
     * Draws a fixed message and gives no labels or tooltip.
     */
    private static class MessagePainter extends BAMPainter {
        private final String message;

        MessagePainter(String message) {
            this.message = message;
        }

        @Override
        PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
            drawMessage(g2, bpv, isOpen, message);
            return EMPTY_PAINT_INFO;
        }
    }

    /**
     * Binds a read cache to the simple depth painter, which asks for it through getReadCache.
     */
    private static class SimpleDepthPainter<R extends BAMSimpleRead> extends BAMSimpleDepthPainter<R> {
        private final BAMReadCache<BAMSimpleReadsRequest, R> readCache;

        SimpleDepthPainter(BAMFileTrack track, BAMReadCache<BAMSimpleReadsRequest, R> readCache) {
            super(track);
            this.readCache = readCache;
        }

        @Override
        BAMReadCache<BAMSimpleReadsRequest, R> getReadCache() {
            return readCache;
        }
    }

    /**
     * Binds a read cache to the simple read painter, which asks for it through getReadCache.
     */
    private static class SimpleReadPainter<R extends BAMSimpleRead> extends BAMSimpleReadPainter<R> {
        private final BAMReadCache<BAMSimpleReadsRequest, R> readCache;

        SimpleReadPainter(BAMFileTrack track, BAMFileElement trackElement, BAMReadCache<BAMSimpleReadsRequest, R> readCache) {
            super(track, trackElement);
            this.readCache = readCache;
        }

        @Override
        BAMReadCache<BAMSimpleReadsRequest, R> getReadCache() {
            return readCache;
        }
    }
}
