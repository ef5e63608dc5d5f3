/*
 * Draws the per-pixel depth bins of a BAM track as grey bars rising from the plot's bottom, with
 * heights taken from the BAMDepthWarp. It also builds the tooltip and y-axis labels that it hands
 * back in a PaintInfo. Subclasses supply the bins and choose paintOpen or paintClosed. Both draw
 * the same bars and tooltip, and only the open form adds labels at depth 0, at the warp's middle
 * and at its maximum.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

/**
 * Paints depths binned per pixel column as bars, warped so the view's usual depth sits at half
 * height. Open, the plot gets depth labels on the y-axis; closed, it is a short strip.
 */
abstract class BAMDepthPainter extends BAMPainter {
    static final Color DEPTH_COLOR = new Color(120, 120, 120);
    static final Color GUIDE_COLOR = new Color(0, 0, 0, 40);
    static final Color LABEL_COLOR = Color.DARK_GRAY;
    static final double TOP_MARGIN = 4.0;
    static final double BOTTOM_MARGIN = 1.0;

    /** The width of one depth bin in pixels. */
    final int pixelsPerBin;

    BAMDepthPainter(int pixelsPerBin) {
        this.pixelsPerBin = pixelsPerBin;
    }

    PaintInfo paintOpen(PixelDepthBin[] pixelDepthBins, Graphics2D g2, View bpv, BAMDepthWarp depthWarp) {
        paintBars(pixelDepthBins, g2, bpv, depthWarp);
        List<YAxisLabel> labels = new ArrayList<>();
        // The labels use the same warp and margins as the bars, so each guide line meets the top
        // of a bar of that depth.
        labels.add(createLabel(bpv, depthWarp, 0.0, 2));
        labels.add(createLabel(bpv, depthWarp, depthWarp.getMiddle(), 1));
        labels.add(createLabel(bpv, depthWarp, depthWarp.getMax(), 0));
        return new PaintInfo(labels.toArray(EMPTY_Y_AXIS_LABEL_ARRAY), depthToolTip(pixelDepthBins, bpv));
    }

    PaintInfo paintClosed(PixelDepthBin[] pixelDepthBins, Graphics2D g2, View bpv, BAMDepthWarp depthWarp) {
        paintBars(pixelDepthBins, g2, bpv, depthWarp);
        return new PaintInfo(EMPTY_Y_AXIS_LABEL_ARRAY, depthToolTip(pixelDepthBins, bpv));
    }

    private void paintBars(PixelDepthBin[] pixelDepthBins, Graphics2D g2, View bpv, BAMDepthWarp depthWarp) {
        // Bars rise from one pixel above the bottom and can reach TOP_MARGIN below the top. With
        // viewYMin 0 and viewYMax 50, yBottom is 49 and plotHeight 45, so a warp of 0.5 draws a
        // bar 22.5 high.
        double yBottom = bpv.viewYMax - BOTTOM_MARGIN;
        double plotHeight = yBottom - (bpv.viewYMin + TOP_MARGIN);
        Rectangle2D.Double bar = new Rectangle2D.Double();
        g2.setColor(DEPTH_COLOR);
        for (int i = 0; i < pixelDepthBins.length; i++) {
            PixelDepthBin bin = pixelDepthBins[i];
            // A null bin is left as a gap with no bar, and the tooltip reports it as depth 0.
            if (bin != null) {
                double height = plotHeight * depthWarp.warp(bin.getDepth());
                bar.setRect(bpv.viewXMin + i * pixelsPerBin, yBottom - height, pixelsPerBin, height);
                g2.fill(bar);
            }
        }
    }

    static YAxisLabel createLabel(View bpv, BAMDepthWarp depthWarp, double depth, int priority) {
        double yBottom = bpv.viewYMax - BOTTOM_MARGIN;
        double plotHeight = yBottom - (bpv.viewYMin + TOP_MARGIN);
        double y = yBottom - plotHeight * depthWarp.warp(depth);
        return createLabel(formatDepth(depth), y, bpv, priority);
    }

    /**
     * A label right-aligned against the left margin at height y, with a guide line across the
     * plot.
     */
    static YAxisLabel createLabel(String text, double y, View bpv, int priority) {
        Font font = UIResources.getPrefTrackAndCircosFont();
        Rectangle2D bounds = font.getStringBounds(text, new java.awt.font.FontRenderContext(null, true, true));
        // The text's right edge sits 6 pixels left of LEFT_MARGIN, and the guide line starts 3
        // pixels left of it.
        float labelX = (float) (View.LEFT_MARGIN - 6.0 - bounds.getWidth());
        // The bounds' centre is negative for text above the baseline, so subtracting it centres
        // the text vertically on y.
        float labelY = (float) (y - bounds.getCenterY());
        return new YAxisLabel(font, text, priority, LABEL_COLOR, GUIDE_COLOR, labelX, labelY,
                View.LEFT_MARGIN - 3.0, bpv.viewXMax, y);
    }

    static String formatDepth(double depth) {
        // Whole numbers and depths of 10 or more print as integers, and other depths print with
        // one decimal: 12.6 gives 13, 3.0 gives 3 and 2.44 gives 2.4.
        return depth >= 10.0 || depth == Math.rint(depth)
                ? Long.toString(Math.round(depth))
                : String.format(Locale.ROOT, "%.1f", depth);
    }

    private Fun<ContinuousMouseEvent, String> depthToolTip(PixelDepthBin[] pixelDepthBins, View bpv) {
        return e -> {
            // Reverses the bar layout with floor, so a mouse left of the plot gives a negative
            // index and no tooltip.
            int index = (int) Math.floor((e.screenX() - bpv.viewXMin) / pixelsPerBin);
            if (index < 0 || index >= pixelDepthBins.length) {
                return null;
            }
            PixelDepthBin bin = pixelDepthBins[index];
            double depth = bin == null ? 0.0 : bin.getDepth();
            // The position comes from the event's x rather than the screen x used to find the bin,
            // and it is rounded and comma-grouped.
            return "<html>Position: " + String.format(Locale.ROOT, "%,d", Math.round(e.getX()))
                    + "<br>Depth: " + formatDepth(depth) + "</html>";
        };
    }
}
