/*
 * Places and paints a breakend's partner label and tests hits on it. The constructor measures the
 * text with the given font metrics and fixes its x position and horizontal bounds. paint and
 * pixelIntersectsLabel compute the baseline from the event row passed in each time, so the label
 * follows its row without being rebuilt.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.io.sv.SvBreakEnd;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * The label beside a breakend naming where its partner lies. It sits on the side of the position
 * where the joined sequence is (right when the direction is not known), with its baseline at the
 * foot of the breakend's region bar.
 */
class SvBndLabelView {
    private static final int LABEL_GAP = 3;

    private final String label;
    private final int labelX;
    private final int width;
    private final int ascent;
    private final int descent;

    final double boundStartPix;
    final double boundEndPix;

    SvBndLabelView(SvBreakEnd rawBnd, String label, int posStartPix, int posEndPix, FontMetrics fontMetrics) {
        this.label = label;
        this.width = fontMetrics.stringWidth(label);
        this.ascent = fontMetrics.getAscent();
        this.descent = fontMetrics.getDescent();
        // An absent direction, or any direction other than LEFT, puts the label on the right.
        boolean onLeft = rawBnd.getDirection().map(d -> d == SvBreakEnd.Direction.LEFT).orElse(false);
        // For example, a 40-pixel label beside position pixels 100..110 starts at 57 on the left
        // (100 − 3 − 40) or at 113 on the right.
        this.labelX = onLeft ? posStartPix - LABEL_GAP - width : posEndPix + LABEL_GAP;
        this.boundStartPix = labelX;
        this.boundEndPix = labelX + width;
    }

    private int baselineY(int eventY) {
        return eventY + SvBndView.BND_REGION_RECT_H;
    }

    void paint(Graphics2D g, int eventY) {
        g.drawString(label, labelX, baselineY(eventY));
    }

    boolean pixelIntersectsLabel(double x, double y, int eventY) {
        int baseline = baselineY(eventY);
        // The hit box spans the text's width, and runs from the ascent above the baseline to the
        // descent below it, with the edges counted as hits.
        return x >= labelX && x <= labelX + width && y >= baseline - ascent && y <= baseline + descent;
    }
}
