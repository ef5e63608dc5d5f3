/*
 * Each paint asks the subclass for fresh bins, then either draws their message or scales all bars
 * so the deepest (depth plus deletions) fills the plot height between the shared margins. The
 * returned PaintInfo carries the axis labels for the track border and a tooltip function that maps
 * a mouse x back to a bin and its position.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

/**
 * Paints the depth of every reference position of the view as a bar, from bins that subclasses
 * count from the reads; open, the y-axis is labelled with depths.
 */
abstract class BAMDetailedDepthPainter extends BAMPainter {
    final HardRepaintCacheListener hardRepaintCacheListener;

    BAMDetailedDepthPainter(BAMFileTrack track) {
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }

    abstract BAMDetailedDepthBins createDepthBins(View bpv, boolean isOpen, boolean isPrinting);

    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        BAMDetailedDepthBins depthBins = createDepthBins(bpv, isOpen, isPrinting);
        if (depthBins.getMessage() != null) {
            drawMessage(g2, bpv, isOpen, depthBins.getMessage());
            return EMPTY_PAINT_INFO;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Flooring at 1 keeps the scale finite when no reads fall in the view; a plot 100 pixels
        // high with maximum 50 gives 2 pixels per read.
        int maxDepth = Math.max(1, depthBins.getMaxDepth());
        double yBottom = bpv.viewYMax - BAMDepthPainter.BOTTOM_MARGIN;
        double plotHeight = yBottom - (bpv.viewYMin + BAMDepthPainter.TOP_MARGIN);
        double pixPerDepth = plotHeight / maxDepth;
        for (BAMDetailedDepthBin bin : depthBins.getDepthBins()) {
            // Bins wholly outside the visible x range are skipped.
            if (bin.pixRight >= bpv.viewXMin && bin.pixLeft <= bpv.viewXMax) {
                bin.paint(g2, yBottom, pixPerDepth);
            }
        }
        // Priority 0 for the maximum outranks 2 for the zero label when the border drops
        // overlapping labels.
        YAxisLabel[] labels = !isOpen ? EMPTY_Y_AXIS_LABEL_ARRAY : new YAxisLabel[]{
                BAMDepthPainter.createLabel("0", yBottom, bpv, 2),
                BAMDepthPainter.createLabel(Integer.toString(maxDepth), yBottom - plotHeight, bpv, 0)};
        return new PaintInfo(labels, toolTip(depthBins, bpv));
    }

    private static Fun<ContinuousMouseEvent, String> toolTip(BAMDetailedDepthBins depthBins, View bpv) {
        return e -> {
            BAMDetailedDepthBin[] bins = depthBins.getDepthBins();
            for (int b = 0; b < bins.length; b++) {
                // Bins are scanned in order; the first whose half-open pixel range holds the mouse
                // x gives the tooltip, and its index b is the offset from chromStart.
                if (bins[b].pixLeft <= e.screenX() && e.screenX() < bins[b].pixRight) {
                    return bins[b].getToolTipText(bpv.chromStart + b);
                }
            }
            return null;
        };
    }
}
