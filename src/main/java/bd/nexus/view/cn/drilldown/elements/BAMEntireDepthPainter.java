/*
 * Paints the whole-file depth for the current view: with no bins for its chromosome it shows a
 * message, otherwise it spreads the bins over the pixel columns, warps them with the dynamic
 * sigmoid, and hands both to the parent's open or closed drawing.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Draws the depth of views too wide for reads from the depth bins of the whole file.
 */
class BAMEntireDepthPainter extends BAMDepthPainter {
    private final BAMEntireDepthBins entireDepthBins;

    BAMEntireDepthPainter(BAMEntireDepthBins entireDepthBins) {
        super(1);
        this.entireDepthBins = entireDepthBins;
    }

    @Override
    PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        if (!entireDepthBins.hasDepth(bpv.chromIndex)) {
            drawMessage(g2, bpv, isOpen, "No BAM data for this chromosome.");
            return EMPTY_PAINT_INFO;
        }
        // Antialiasing is on here, unlike for the per-position bars.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        PixelDepthBin[] pixelDepthBins = entireDepthBins.rebin(bpv);
        BAMDepthWarp depthWarp = BAMDepthWarp.calcWarp(pixelDepthBins, BAMDepthWarp.Type.DYNAMIC_SIGMOID);
        return isOpen ? paintOpen(pixelDepthBins, g2, bpv, depthWarp) : paintClosed(pixelDepthBins, g2, bpv, depthWarp);
    }
}
