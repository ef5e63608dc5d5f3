/*
 * Holds the pixel extents of one breakend's confidence region and position, plus an optional
 * label, and paints them on an event row whose top is given as eventY. The constructor builds the
 * label first. A label exists only when the fusion pairs this breakend with another that lies
 * outside the viewed chromosome region, and its text is that paired breakend's cytoband. The
 * overall bounds are the union of the region extent and the label bounds. Because every paint and
 * hit-test call takes eventY, one instance can be drawn at whatever stack level the track assigns.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * View of an SV breakend (bnd) as it is painted.
 */
class SvBndView {

    static final int BND_REGION_RECT_H = 8;
    static final int POS_PAD = 2;
    static final int CLASSIFICATION_Y_PAD = 1;
    static final int CLASSIFICATION_RECT_H = 2;

    private final SvBreakEndDetails bnd;
    private final FusionDetails fus;
    private final SvBndLabelView labelView;
    private final int regStartPix;
    private final int regEndPix;

    final int posStartPix;
    final int posEndPix;

    /** Min bound of all painted view objects for the bnd. */
    final double boundStartPix;
    /** Max bound of all painted view objects for the bnd. */
    final double boundEndPix;


    SvBndView(SvBreakEndDetails bnd, FusionDetails fus, int regStartPix, int regEndPix, int posStartPix, int posEndPix,
              FontMetrics fontMetrics, ChromosomeRegion viewChrRegion) {

        this.bnd = bnd;
        this.fus = fus;
        // Runs before the pixel fields are set, so it gets the position extents as arguments
        // rather than reading fields.
        this.labelView = createLabelOrNull(bnd, fus, posStartPix, posEndPix, fontMetrics, viewChrRegion);

        this.regStartPix = regStartPix;
        this.regEndPix = regEndPix;
        this.posStartPix = posStartPix;
        this.posEndPix = posEndPix;
        // The label may reach past the region on either side, so the bounds take the outer edges
        // of both. For example, region 100..140 and label 80..130 give bounds 80..140.
        this.boundStartPix = labelView == null ? regStartPix : Math.min(labelView.boundStartPix, regStartPix);
        this.boundEndPix = labelView == null ? regEndPix : Math.max(labelView.boundEndPix, regEndPix);
    }


    void paintRegion(Graphics2D g, int eventY) {
        // A zero-width region, for example start and end both 50, still paints as a 1-pixel rect.
        final int w = Math.max(regEndPix-regStartPix, 1);  // If w is negative then no rect is painted.
        g.fillRect(regStartPix, eventY, w, BND_REGION_RECT_H);
    }

    void paintPosition(Graphics2D g, int eventY) {
        // The position mark starts POS_PAD above the row and is 2 + 8 + 2*1 = 12 pixels tall. It
        // covers eventY-2 to eventY+10, overhanging the 8-pixel region rect on both sides.
        final int y = eventY - POS_PAD;
        final int w = Math.max(posEndPix-posStartPix, 1);  // If w is negative then no rect is painted.
        final int h = CLASSIFICATION_RECT_H + BND_REGION_RECT_H + 2*CLASSIFICATION_Y_PAD;
        g.fillRect(posStartPix, y, w, h);
    }

    void paintLabel(Graphics2D g, int eventY) {
        if (labelView != null)
            labelView.paint(g, eventY);
    }

    boolean pixelIntersectsLabel(double x, double y, int eventY) {
        // Without a label there is nothing to hit, so the result is false.
        return labelView != null && labelView.pixelIntersectsLabel(x, y, eventY);
    }


    Optional<SvBreakEndDetails> getPairedBreakEnd() {
        return fus.getPairedBreakEnd(bnd);
    }

    private SvBndLabelView createLabelOrNull(SvBreakEndDetails bnd, FusionDetails fus, int posStart, int posEnd,
                                             FontMetrics fontMetrics, ChromosomeRegion viewChrRegion)
    {
        final String bndLabelString = getSvBndLabel(bnd, fus, viewChrRegion);
        return bndLabelString.isEmpty() ? null :
                new SvBndLabelView(bnd.getRawBnd(), bndLabelString, posStart, posEnd, fontMetrics);
    }

    // Label is the cytoband of the paired bnd, shown only when that bnd lies outside the viewed region.
    private String getSvBndLabel(SvBreakEndDetails bnd, FusionDetails fus, ChromosomeRegion viewChrRegion) {
        final Optional<SvBreakEndDetails> otherBnd = fus.getPairedBreakEnd(bnd);
        // An empty result, either because there is no pair or because the pair is in view, makes
        // createLabelOrNull return null instead of a label view.
        return otherBnd.isPresent() && shouldDisplayLabel(otherBnd.get(), viewChrRegion) ? getBndCyto(otherBnd.get()) : "";
    }

    private boolean shouldDisplayLabel(SvBreakEndDetails bnd, ChromosomeRegion viewChrRegion) {
        // Tests the paired breakend's own chromosome and position, so a pair on another chromosome
        // also gets a label.
        return !viewChrRegion.containsPoint(bnd.getConfidenceRegion().chromosome(), bnd.getPos());
    }

    private String getBndCyto(SvBreakEndDetails bnd) {
        final ChromosomeInfo chrInfo = bnd.getConfidenceRegion().getChromInfo();
        final int bndPos = bnd.getPos();
        // Passing the position as both start and end asks for the band at that single point.
        return chrInfo.getCytoband(bndPos, bndPos);
    }

}
