/*
 * Converts the circos plot's fixed pixel sizes into values scaled for the desktop DPI, computing
 * each one once in the constructor and storing it in a final field that Lombok exposes through a
 * getter. Most values are a base constant times dpiScaleFactor. The called-event stripe and
 * triangle sizes come from the supplied CalledEventSize. The label and annotation offsets are also
 * multiplied by the preferred track and circos font size.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.uiutil.UIResources;

import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

import lombok.Getter;

/**
 * internal class to handle some of the intermediate calculations for plot dimensions that must be scaled based on the
 * desktop DPI.
 */
@Getter
class PlotDimDpiScaling {

    // annotations
    private final double cnCallStripeThickness;
    /**
     * Half-width of a copy-number call triangle, taken from the event size's triangle width
     * increment and then scaled.
     */
    private final double cnCallTriangleHalfWidth;

    // plot
    private static final double MAX_CHROM_SPACING_PIX = 15.0;
    private static final double NORMAL_CHROM_WIDTH = 10.0;
    /**
     * Half-widths are derived from the full widths so that only one number has to be changed, e.g.
     * 10.0 / 2.0 = 5.0.
     */
    private static final double NORMAL_CHROM_HALF_WIDTH = NORMAL_CHROM_WIDTH / 2.0;
    private static final double STALK_CHROM_WIDTH = 7.0;
    private static final double STALK_CHROM_HALF_WIDTH = STALK_CHROM_WIDTH / 2.0;

    /**
     * Scaled copy of MAX_CHROM_SPACING_PIX, e.g. a scale factor of 1.5 gives 15.0 * 1.5 = 22.5.
     */
    private final double maxChromSpacingPix;
    private final double normalChromHalfWidth;
    private final double stalkChromHalfWidth;

    // annotation display variables
    private static final double CN_CALL_LONG_VS_SHORT_PIX = 3.0;
    private static final double CN_CALL_RECT_MIN_HALF_WIDTH_PIX = 0.5;

    private final double cnCallLongVsShortPix;
    private final double cnCallRectMinHalfWidthPix;

    // in pixels
    private static final double CN_CALL_GAP_CHROM_TO_STRIPE = 2.0;
    private static final double CN_CALL_GAP_STRIPE_TO_STRIPE = 1.0;

    private final double cnCallGapChromToStripe;
    private final double cnCallGapStripeToStripe;

    private static final double ANNOT_POINT_ON_CHROM_OFFSET = 1.0;
    private final double annotPointOnChromOffset;

    // in pixels
    private static final double MAX_CENTROMERE_START_OFFSET_NORM_PIX = 5.0;
    private static final double MAX_CENTROMERE_START_OFFSET_ACRO_PIX = 4.0;
    private static final double MAX_CENTROMERE_END_OFFSET_PIX = 5.0;
    private static final double MAX_CENTROMERE_LIMIT_PAD_PIX = 1.0;

    private final double maxCentromereStartOffsetNormPix;
    private final double maxCentromereStartOffsetAcroPix;
    private final double maxCentromereEndOffsetPix;
    private final double maxCentromereLimitPadPix;

    // pixel offsets
    // in multiples of the user pref font size
    private static final double CHROM_NAME_OFFSET_SCALE_X = 2.0;
    private static final double CHROM_NAME_OFFSET_SCALE_Y = 1.8;
    private static final double ANNOT_OFFSET_BASE_SCALE_X = 4.5;
    private static final double ANNOT_OFFSET_BASE_SCALE_Y = 2.5;

    /**
     * These offsets scale with both DPI and font size, e.g. scale 2.0 and font size 12 give
     * chromNameOffsetX = 2.0 * 2.0 * 12 = 48.0.
     */
    private final double chromNameOffsetX;
    private final double chromNameOffsetY;
    private final double annotOffsetBaseX;
    private final double annotOffsetBaseY;

    /**
     * Nothing is validated, so a dpiScaleFactor of 0 makes every dimension 0. Because the font
     * size is read only here, a later font preference change has no effect until a new instance is
     * built.
     */
    PlotDimDpiScaling(CalledChromosomeElement.CalledEventSize calledEventSize,
                      double dpiScaleFactor) {
        // Stripe thickness is the event size's stroke size, scaled by the same factor as the fixed
        // constants.
        cnCallStripeThickness = dpiScaleFactor * calledEventSize.strokeSize();
        cnCallTriangleHalfWidth =
                dpiScaleFactor * calledEventSize.triangleWidthIncrement();
        maxChromSpacingPix = dpiScaleFactor * MAX_CHROM_SPACING_PIX;
        normalChromHalfWidth = dpiScaleFactor * NORMAL_CHROM_HALF_WIDTH;
        stalkChromHalfWidth = dpiScaleFactor * STALK_CHROM_HALF_WIDTH;

        cnCallLongVsShortPix = dpiScaleFactor * CN_CALL_LONG_VS_SHORT_PIX;
        cnCallRectMinHalfWidthPix = dpiScaleFactor * CN_CALL_RECT_MIN_HALF_WIDTH_PIX;

        cnCallGapChromToStripe = dpiScaleFactor * CN_CALL_GAP_CHROM_TO_STRIPE;
        cnCallGapStripeToStripe = dpiScaleFactor * CN_CALL_GAP_STRIPE_TO_STRIPE;

        annotPointOnChromOffset = dpiScaleFactor * ANNOT_POINT_ON_CHROM_OFFSET;
        maxCentromereStartOffsetNormPix = dpiScaleFactor
                * MAX_CENTROMERE_START_OFFSET_NORM_PIX;
        maxCentromereStartOffsetAcroPix = dpiScaleFactor
                * MAX_CENTROMERE_START_OFFSET_ACRO_PIX;
        maxCentromereEndOffsetPix = dpiScaleFactor * MAX_CENTROMERE_END_OFFSET_PIX;
        maxCentromereLimitPadPix = dpiScaleFactor * MAX_CENTROMERE_LIMIT_PAD_PIX;

        // pixel offsets
        // in multiples of the user pref font size
        int userPrefFontSize = UIResources.getPrefTrackAndCircosFont().getSize();
        // The int font size is widened to double in the product, so the fractional scale factors
        // keep their precision.
        chromNameOffsetX = dpiScaleFactor * CHROM_NAME_OFFSET_SCALE_X * userPrefFontSize;
        chromNameOffsetY = dpiScaleFactor * CHROM_NAME_OFFSET_SCALE_Y * userPrefFontSize;
        annotOffsetBaseX = dpiScaleFactor * ANNOT_OFFSET_BASE_SCALE_X * userPrefFontSize;
        annotOffsetBaseY = dpiScaleFactor * ANNOT_OFFSET_BASE_SCALE_Y * userPrefFontSize;
    }
}
